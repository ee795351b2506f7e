/*
 * Resolves a key of an object destructuring pattern to the declarations of the matching property
 * in the destructured type, and renames that key. multiResolve goes through the ResolveCache with
 * the static RESOLVER, which calls doResolve. doResolve finds the type with getDestructuredType
 * and looks the name up with findSignature. The reference covers only the key's text inside the
 * property, and that range is computed once in the constructor.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The key of a property of an object pattern as a reference to the property it reads:
 * {@code a} in {@code const {a} = obj} resolves to the declaration of {@code a} in the type of
 * {@code obj}. Nested patterns read from the property of the outer pattern, and patterns without
 * a value use their declared type.
 */
public class JSDestructuringPropertyReference extends PsiPolyVariantReferenceBase<JSDestructuringPropertyBase<?, ?>> {
  /**
   * Holds no state, so one instance serves every reference; the incompleteCode flag is ignored.
   */
  private static final ResolveCache.PolyVariantResolver<JSDestructuringPropertyReference> RESOLVER =
    (reference, incompleteCode) -> reference.doResolve();

  public JSDestructuringPropertyReference(@NotNull final JSDestructuringPropertyBase<?, ?> property) {
    // The range is relative to the property element, and the last argument makes the reference
    // soft, so an unresolved key is not reported as an error.
    super(property, getNameRange(property), true);
  }

  @NotNull
  private static TextRange getNameRange(@NotNull final JSDestructuringPropertyBase<?, ?> property) {
    PsiElement name = property instanceof PsiNameIdentifierOwner ? ((PsiNameIdentifierOwner)property).getNameIdentifier() : null;
    if (name == null) name = property.getComputedPropertyName();
    // With neither a name identifier nor a computed name, the reference spans the whole property.
    if (name == null) return TextRange.from(0, property.getTextLength());
    // Turns file offsets into offsets within the property: a name at 20..21 in a property starting
    // at 20 gives 0..1.
    return name.getTextRange().shiftRight(-property.getTextRange().getStartOffset());
  }

  @Override
  @NotNull
  public ResolveResult[] multiResolve(final boolean incompleteCode) {
    // The true argument asks the cache to guard against resolving the same reference recursively.
    return ResolveCache.getInstance(myElement.getProject()).resolveWithCaching(this, RESOLVER, true, incompleteCode);
  }

  @NotNull
  private ResolveResult[] doResolve() {
    final String name = myElement.getName();
    final PsiElement pattern = myElement.getParent();
    // Only a named property directly inside an object pattern can resolve; anything else gives no
    // results.
    if (name == null || !(pattern instanceof JSDestructuringObject)) return ResolveResult.EMPTY_ARRAY;
    final JSRecordType.PropertySignature signature = findSignature(getDestructuredType((JSDestructuringObject)pattern), name);
    if (signature == null) return ResolveResult.EMPTY_ARRAY;
    // Every source element of the found member becomes a result, so one key can resolve to several
    // declarations.
    return JSResolveResult.toResolveResults(signature.getMemberSource().getAllSourceElements());
  }

  /**
   * The type of the value the pattern reads from.
   */
  @Nullable
  private static JSType getDestructuredType(@NotNull final JSDestructuringObject pattern) {
    final PsiElement parent = pattern.getParent();
    final PsiElement grandParent = parent != null ? parent.getParent() : null;
    // In {a: {b}} = obj the inner pattern is the value of property a of the outer pattern, so its
    // type is the type of a looked up, recursively, in the type of obj.
    if (grandParent instanceof JSDestructuringProperty && grandParent.getParent() instanceof JSDestructuringObject) {
      final String outerName = ((JSDestructuringProperty)grandParent).getName();
      final JSRecordType.PropertySignature outer =
        outerName != null ? findSignature(getDestructuredType((JSDestructuringObject)grandParent.getParent()), outerName) : null;
      if (outer != null) return outer.getJSType();
    }
    if (parent instanceof JSDestructuringElement) {
      final JSDestructuringElement element = (JSDestructuringElement)parent;
      final JSExpression initializer = element.getInitializer();
      // A declaration reads its initializer's type, or its declared type when there is no
      // initializer.
      return initializer != null ? JSResolveUtil.getExpressionJSType(initializer) : element.getJSType();
    }
    // Otherwise the pattern is the target of an assignment such as ({a} = obj), and the assigned
    // value gives the type.
    final JSExpression source = JSDestructuringUtil.getDestructuringAssignmentSource(pattern);
    return source != null ? JSResolveUtil.getExpressionJSType(source) : null;
  }

  @Nullable
  private static JSRecordType.PropertySignature findSignature(@Nullable final JSType type, @NotNull final String name) {
    // Any type is viewed as a record type so the name can be looked up among its properties.
    return type != null ? type.asRecordType().findPropertySignature(name) : null;
  }

  /**
   * The key takes the new name; a shorthand property is first expanded so that its variable keeps
   * its name: {@code {a}} becomes {@code {b: a}}.
   */
  @Override
  public PsiElement handleElementRename(@NotNull final String newElementName) throws IncorrectOperationException {
    PsiElement property = myElement;
    if (property instanceof JSDestructuringShorthandedProperty) {
      final String variableName = ((JSDestructuringShorthandedProperty)property).getName();
      // A shorthand property without a name cannot be expanded, so nothing is renamed.
      if (variableName == null) return property;
      final JSElement expanded =
        ES6ChangeUtil.expandDestructuringPropertyWithVariableName((JSDestructuringShorthandedProperty)property, variableName);
      // replace gives the element now in the tree, and that element is renamed next.
      property = property.replace(expanded);
    }
    // Only the key takes the new name; an element that cannot be named is returned unchanged.
    return property instanceof PsiNamedElement ? ((PsiNamedElement)property).setName(newElementName) : property;
  }

  @Override
  @NotNull
  public Object[] getVariants() {
    // No completion variants are offered for the key.
    return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
  }
}
