/*
 * Represents the alias name in an ES6 import or export specifier, the identifier written after the
 * `as` keyword. The name is read from the green stub when one exists, and otherwise from the
 * identifier token that follows `as` in the AST. Renaming replaces that token in place. Finding
 * the aliased element goes through the parent specifier's `resolve()`. The alias declares only
 * itself to scope processors and reports fixed qualified-name traits: no namespace, a static
 * context and public access.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ES6ImportExportSpecifierAliasBase<StubT extends JSQualifiedStub<?>>
  extends JSQualifiedNamedElementBaseImpl<StubT>
  implements ES6ImportExportSpecifierAlias, StubBasedPsiElement<StubT> {

  public ES6ImportExportSpecifierAliasBase(final ASTNode node) {
    super(node);
  }

  public ES6ImportExportSpecifierAliasBase(final StubT stub, final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // Offers only this alias to the processor and passes on its result, so a false return stops
    // the scope walk.
    return processor.execute(this, state);
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    return findNameIdentifier(getNode());
  }

  @Nullable
  public static ASTNode findNameIdentifier(final ASTNode node) {
    // With no `as` keyword there is no alias name, and the method returns null.
    final ASTNode asNode = node.findChildByType(JSTokenTypes.AS_KEYWORD);
    // The search starts at the node after `as`, so the imported name in front of it is skipped;
    // for `a as b` this yields `b`.
    return asNode != null ? node.findChildByType(JSKeywordSets.IDENTIFIER_NAMES, asNode.getTreeNext()) : null;
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    final ASTNode identifier = findNameIdentifier();
    return identifier != null ? identifier.getPsi() : null;
  }

  @Override
  public String getName() {
    // The stub is checked first so the name can be read without loading the AST.
    final StubT stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    }

    final ASTNode identifier = findNameIdentifier();
    return identifier != null ? identifier.getText() : null;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode nameIdentifier = findNameIdentifier();
    // If there is no name after `as`, nothing is replaced, yet the element itself is still
    // returned as if the rename had worked.
    if (nameIdentifier != null) {
      nameIdentifier.getTreeParent().replaceChild(nameIdentifier,
                                                  JSChangeUtil.createNameIdentifierWithContext(name, this));
    }
    return this;
  }

  @Override
  public int getTextOffset() {
    final PsiElement nameIdentifier = getNameIdentifier();
    // Points navigation at the alias name when it exists, and otherwise at the start of the whole
    // element.
    return nameIdentifier != null ? nameIdentifier.getTextOffset() : getTextRange().getStartOffset();
  }

  @Nullable
  public ES6ImportExportSpecifierBase getSpecifier() {
    final PsiElement parent = getParent();
    // Returns null when the parent is not a specifier base, and then `findAliasedElement` and
    // `findSpecifierElement` return null too.
    return parent instanceof ES6ImportExportSpecifierBase ? (ES6ImportExportSpecifierBase) parent : null;
  }

  @Override
  @Nullable
  public PsiElement findAliasedElement() {
    // The alias stands for whatever its enclosing specifier's reference resolves to, so it has no
    // resolution logic of its own.
    final ES6ImportExportSpecifierBase parent = getSpecifier();
    //noinspection ConstantConditions
    return parent != null ? parent.resolve() : null;
  }

  @Override
  @Nullable
  public ES6ImportExportSpecifier findSpecifierElement() {
    return getSpecifier();
  }

  @Override
  public String getQualifiedName() {
    // The simple name doubles as the qualified name, which fits `getNamespace` always returning
    // null.
    return getName();
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    return null;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return true;
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return JSContext.STATIC;
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }
}
