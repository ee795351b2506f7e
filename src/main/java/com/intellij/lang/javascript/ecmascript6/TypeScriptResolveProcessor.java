/*
 * A resolve processor that filters candidates by the TypeScript position of the place being
 * resolved. The constructor decides once whether the place is in a strict type context, is part of
 * a reference chain whose outermost reference is in one, or is runtime-only. `execute` then skips
 * elements that do not fit that position. Accepted elements also drop overload declarations and
 * send string index signatures straight to the sink.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolveProcessor<T extends ResultSink> extends TypeScriptQualifiedItemProcessor<T> {
  private final boolean myStrictTypeContext;
  private final boolean myStrictTypeContainerContext;
  private final boolean myPlaceIsRuntimeOnly;

  public TypeScriptResolveProcessor(final ResultSink sink,
                                    final PsiFile containingFile,
                                    final PsiElement _place) {
    super(sink, containingFile);
    // Only a reference expression can be in a strict type context; any other place gets false.
    myStrictTypeContext = _place instanceof JSReferenceExpression && JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)_place);
    // Checked only outside a strict type context, so both flags are never true together.
    myPlaceIsRuntimeOnly = !myStrictTypeContext && TypeScriptPsiUtil.isPlaceRuntimeOnly(_place, false);

    // For a place `A` inside the chain `A.B.C`, the outermost reference is `A.B.C`. If that sits
    // in a strict type context, `A` must be a type container. This is exclusive with
    // `myStrictTypeContext`.
    if (!myStrictTypeContext) {
      JSReferenceExpression topRefExpression = getTopRefExpression(_place);
      myStrictTypeContainerContext = topRefExpression != null && JSResolveUtil.isExprInStrictTypeContext(topRefExpression);
    }
    else {
      myStrictTypeContainerContext = false;
    }
  }

  public TypeScriptResolveProcessor(final String referenceName,
                                    final PsiFile containingFile,
                                    final JSExpression _place) {
    this(new ResolveResultSink(_place, referenceName), containingFile, _place);
  }

  /**
   * Climbs while the parent is still a reference expression and returns the outermost one. Returns
   * null if the place is not a reference.
   */
  private static @Nullable JSReferenceExpression getTopRefExpression(@Nullable PsiElement _place) {
    JSReferenceExpression result = null;
    while(_place instanceof  JSReferenceExpression) {
      result = (JSReferenceExpression) _place;
      _place = _place.getParent();
    }
    return result;
  }

  @Override
  protected boolean needProcessTypeMembers(PsiElement element, PsiElement clazz) {
    // True only for a module whose name equals the element's name, for example an element named
    // `M` with module `M`. Every other element or container gives false.
    if (clazz instanceof TypeScriptModule) {
      final String moduleName = ((TypeScriptModule)clazz).getName();
      String elementName = null;

      if (element instanceof PsiNamedElement) {
        elementName = ((PsiNamedElement)element).getName();
      } else if (element instanceof JSReferenceExpression) {
        elementName = ((JSReferenceExpression)element).getReferenceName();
      }

      if (Comparing.equal(elementName, moduleName)) return true; 
    }

    return false;
  }

  protected boolean isSpecifierAcceptable(final ES6ImportExportSpecifier specifier) {
    // In either type-position mode, import/export specifiers qualify only if they reference a
    // named type container.
    if (myStrictTypeContext || myStrictTypeContainerContext) return TypeScriptPsiUtil.referencesNamedTypeContainer(specifier);
    return super.isSpecifierAcceptable(specifier);
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Returning true skips the element but keeps the walk going.
    if (myStrictTypeContext && !TypeScriptPsiUtil.isNamedTypeDefinition(element)) return true;
    if (myStrictTypeContainerContext && !TypeScriptPsiUtil.isNamedTypeContainerDefinition(element)) return true;

    // compile-time types are skipped at runtime-only places
    if (myPlaceIsRuntimeOnly && element instanceof TypeScriptCompileTimeType) return true;
    return super.execute(element, state);
  }

  @Override
  protected boolean executeAcceptedElement(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Overload signatures are skipped without stopping, so only other declarations reach the sink.
    if (element instanceof TypeScriptFunction && ((TypeScriptFunction)element).isOverloadDeclaration()) {
      return true;
    }

    // A string index signature can match a member name, so it is added to the sink together with
    // the place's top parent.
    if (element instanceof TypeScriptIndexSignature && myName != null && ((TypeScriptIndexSignature)element).getIndexSignatureKind() == JSRecordType.IndexSignatureKind.STRING) {
      return getResultSink().addResult(element, state, getPlaceTopParent());
    }

    return super.executeAcceptedElement(element, state);
  }

  public boolean isStrictTypeContext() {
    return myStrictTypeContext;
  }

  @Override
  @Nullable
  protected PsiElement getConstructor(final @NotNull PsiElement element) {
    // Returns the element itself instead of looking up a separate constructor.
    return element;
  }
}
