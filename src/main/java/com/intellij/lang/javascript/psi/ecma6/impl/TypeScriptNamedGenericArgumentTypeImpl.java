/*
 * Models a named generic argument, a name paired with a type, inside a TypeScript type argument
 * list, and acts as its own reference to the matching type parameter. Resolution first finds the
 * owner of the enclosing argument list, then picks the owner's type parameter whose name equals
 * this element's name. The owner is found through the referenced type when the list follows a type
 * reference, or through the type of an expression when the list follows an expression. Renaming
 * swaps the identifier leaf in place. The JS type wraps the argument's type together with the
 * generic name.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedNameResolver;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNamedGenericArgumentType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptNamedGenericArgumentTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeSubstitutorType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both the PSI element and its reference, so rename, find-usages and completion all
 * work on this one object.
 */
public class TypeScriptNamedGenericArgumentTypeImpl extends JSStubElementImpl<TypeScriptNamedGenericArgumentTypeStub>
  implements TypeScriptNamedGenericArgumentType, JSPsiReferenceElement, BindablePsiReference {

  public TypeScriptNamedGenericArgumentTypeImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Stub-backed constructor: while a green stub exists, getGenericName reads the name from it
   * instead of the tree.
   */
  public TypeScriptNamedGenericArgumentTypeImpl(final TypeScriptNamedGenericArgumentTypeStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JS-aware visitors get the dedicated callback, and any other visitor falls back to the
    // generic element visit.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptNamedGenericArgumentType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public PsiReference getReference() {
    // The element is its own reference, which is why getElement returns this and the range is
    // measured inside it.
    return this;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return this;
  }

  @Nullable
  @Override
  public String getReferenceName() {
    return getGenericName();
  }

  @Nullable
  @Override
  public PsiElement getReferenceNameElement() {
    final ASTNode identifierNode = getGenericNameIdentifier();
    return identifierNode == null ? null : identifierNode.getPsi();
  }

  @Nullable
  private ASTNode getGenericNameIdentifier() {
    // Only direct children are searched, and the first IDENTIFIER token found is taken as the
    // name.
    return getNode().findChildByType(JSTokenTypes.IDENTIFIER);
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    final ASTNode identifier = getGenericNameIdentifier();
    // Without a name token there is no text to highlight or rename, so the range is empty.
    if (identifier == null) return TextRange.EMPTY_RANGE;

    // The identifier's absolute range is shifted back by its own start, so the result always
    // begins at 0 and spans the identifier's length. For example, absolute 40..41 becomes 0..1.
    final int startOffset = identifier.getStartOffset();
    return identifier.getTextRange().shiftLeft(startOffset);
  }

  @Override
  public boolean isSoft() {
    // A hard reference: failing to resolve is not tolerated as optional.
    return false;
  }

  @Override
  public PsiElement handleElementRename(@NotNull final String newElementName) throws IncorrectOperationException {
    final ASTNode node = getNode();
    final ASTNode sourceNode = getGenericNameIdentifier();
    // With no identifier to replace, rename leaves the tree untouched.
    if (sourceNode == null) return this;
    ASTNode keyNode =
      ASTFactory.leaf(JSTokenTypes.IDENTIFIER, newElementName);
    // The new leaf is flagged as generated before insertion, as the platform expects for tree
    // edits made by code.
    CodeEditUtil.setNodeGenerated(keyNode, true);
    // Only the leaf is replaced and this element stays in the tree, so returning this is correct.
    node.replaceChild(sourceNode, keyNode);
    return this;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    final ASTNode nameIdentifier = getGenericNameIdentifier();
    return nameIdentifier == null ? "" : nameIdentifier.getText();
  }

  @Override
  public boolean isReferenceTo(@NotNull final PsiElement element) {
    // Only type parameters can be targets, so anything else is rejected without running
    // resolution.
    if (!(element instanceof TypeScriptTypeParameter)) {
      return false;
    }

    // resolve() yields null when unresolved, so the answer is then false.
    return element.isEquivalentTo(resolve());
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(final boolean incompleteCode) {
    // The incompleteCode flag is ignored, and the result holds zero or one entries.
    return resolveWithCache();
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    // Binding to a type parameter is done by renaming the identifier to that parameter's name.
    // Other targets are ignored.
    if (!(element instanceof TypeScriptTypeParameter)) return this;
    return handleElementRename(((TypeScriptTypeParameter)element).getName());
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    final ResolveResult[] result = resolveWithCache();
    // doResolve supplies at most one element, so any other length means unresolved.
    return result.length == 1 ? result[0].getElement() : null;
  }

  private ResolveResult[] resolveWithCache() {
    // The callback's arguments are unused. It wraps doResolve's single element, or returns an
    // empty array when nothing is found.
    return JSResolveUtil.resolve(getContainingFile(), this, (r, ic) -> {
      PsiElement result = doResolve();
      return result == null ? ResolveResult.EMPTY_ARRAY : new ResolveResult[]{new PsiElementResolveResult(result)};
    }, false);
  }

  @Nullable
  private PsiElement doResolve() {
    final TypeScriptTypeParameterListOwner owner = resolveOwner();
    if (owner == null) return null;

    final String name = getGenericName();
    // Takes the first parameter with an equal name. For an owner declaring <K, V> and name "V",
    // the second parameter is returned. Objects.equals keeps a null name from throwing.
    return Arrays.stream(owner.getTypeParameters())
      .filter(p -> Objects.equals(p.getName(), name))
      .findFirst().orElse(null);
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    final TypeScriptTypeParameterListOwner owner = resolveOwner();
    // Completion offers every type parameter of the owner, or nothing when no owner is found.
    if (owner == null) return ArrayUtilRt.EMPTY_OBJECT_ARRAY;

    return owner.getTypeParameters();
  }

  @Nullable
  private TypeScriptTypeParameterListOwner resolveOwner() {
    // Walks up the context chain to the nearest type argument list. The list's parent decides how
    // the owner is looked up.
    final TypeScriptTypeArgumentList paramsList = PsiTreeUtil.getContextOfType(this, TypeScriptTypeArgumentList.class);
    if (paramsList == null) return null;
    final PsiElement owner = paramsList.getParent();
    if (owner instanceof TypeScriptSingleType) {
      // explicit generic args
      JSReferenceExpression targetExpr = ((TypeScriptSingleType)owner).getReferenceExpression();
      if (targetExpr == null) return null;

      // An unresolved target gives an empty collection and so a null owner. Otherwise the resolved
      // element is expanded, and the first element that owns type parameters wins.
      PsiElement resolved = targetExpr.resolve();
      Collection<PsiElement> resolvedWithExpanded = (resolved == null) ? ContainerUtil.emptyList() :
                                                    new TypeScriptQualifiedNameResolver(owner).expandElement(resolved);
      return (TypeScriptTypeParameterListOwner)resolvedWithExpanded.stream()
        .filter(e -> e instanceof TypeScriptTypeParameterListOwner)
        .findFirst().orElse(null);
    }
    else if (owner instanceof JSExpression) {
      // type arguments on an expression: take the owner from the expression's type
      JSType resolvedType = JSResolveUtil.getExpressionJSType((JSExpression)owner);
      // The type is expanded before the checks below, so they see the final form rather than the
      // raw expression type.
      resolvedType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(resolvedType);

      // A generic instance is unwrapped to its base type, so a type like Foo<number> is looked up
      // through Foo.
      if (resolvedType instanceof JSGenericTypeImpl) resolvedType = ((JSGenericTypeImpl)resolvedType).getType();
      if (!(resolvedType instanceof JSResolvableType)) return null;

      // May still be null when the resolved type's declaration owns no type parameters.
      return ((JSResolvableType)resolvedType).resolveType().getDeclarationOfType(TypeScriptTypeParameterListOwner.class);
    }
    // Argument lists under any other parent have no owner to resolve against.
    return null;
  }

  @Nullable
  public TypeScriptType getTypeValue() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @Override
  public String getGenericName() {
    // Reading from the green stub avoids loading the AST when the stub is available.
    TypeScriptNamedGenericArgumentTypeStub stub = getGreenStub();
    if (stub != null) {
      return stub.getGenericName();
    }
    else {
      final ASTNode identifierNode = getGenericNameIdentifier();
      return identifierNode == null ? null : identifierNode.getText();
    }
  }

  @NotNull
  @Override
  public JSType getJSType() {
    TypeScriptType type = getTypeValue();
    JSTypeSource source = JSTypeSourceFactory.createTypeSource(this, true);
    // A missing type value degrades to any.
    if (type == null) return JSAnyType.get(source);
    // Keeps the generic name alongside the argument's type, so the result carries which parameter
    // it targets.
    return new JSNamedTypeSubstitutorType(source, type.getJSType(), getGenericName());
  }
}
