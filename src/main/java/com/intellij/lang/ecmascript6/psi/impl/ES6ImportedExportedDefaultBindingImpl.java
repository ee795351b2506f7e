package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedExportedDefaultBindingStub;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A binding of a whole import or export: the default import {@code a} of {@code import a from "m"},
 * the namespace import {@code ns} of {@code import * as ns from "m"}, or {@code a} of
 * {@code export a from "m"}. It declares its name and stands for the default export of the module,
 * or for the module itself when it is a namespace import.
 */
public abstract class ES6ImportedExportedDefaultBindingImpl<T extends ES6ImportedExportedDefaultBindingStub<?>>
  extends JSQualifiedNamedElementBaseImpl<T> implements ES6ImportedExportedDefaultBinding {

  protected ES6ImportedExportedDefaultBindingImpl(@NotNull final ASTNode node) {
    super(node);
  }

  protected ES6ImportedExportedDefaultBindingImpl(@NotNull final T stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  /**
   * The declared name: the last identifier of the binding, {@code ns} of {@code * as ns}.
   */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull final ASTNode node) {
    // Scans from the end so the last identifier wins: in * as ns the name is ns.
    ASTNode child = node.getLastChildNode();
    while (child != null && !JSKeywordSets.IDENTIFIER_NAMES.contains(child.getElementType())) {
      child = child.getTreePrev();
    }
    // Null when no child is an identifier name, as in incomplete code.
    return child;
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    return findNameIdentifier(getNode());
  }

  @Override
  @Nullable
  public String getName() {
    final T stub = getGreenStub();
    // The stub keeps the name, so it is read without parsing; otherwise the identifier text is
    // used.
    if (stub != null) return stub.getName();
    final ASTNode identifier = findNameIdentifier();
    return identifier != null ? identifier.getText() : null;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode identifier = findNameIdentifier();
    if (identifier != null) {
      // Only the identifier node is replaced, with a new one built in the context of this element.
      // With no identifier, nothing changes and no exception is thrown.
      identifier.getTreeParent().replaceChild(identifier, JSChangeUtil.createNameIdentifierWithContext(name, this));
    }
    return this;
  }

  @Override
  @Nullable
  public String getDeclaredName() {
    // The declared name is the binding name; there is no alias here.
    return getName();
  }

  @Override
  @Nullable
  public String getQualifiedName() {
    // The qualified name is the plain name, since the binding has no namespace.
    return getName();
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    return null;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    // True together with a null namespace: the binding states that it has none, so none is
    // inferred.
    return true;
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    return JSContext.STATIC;
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  @Nullable
  public ES6ImportExportDeclaration getDeclaration() {
    // The nearest enclosing import or export statement; null when there is none.
    return PsiTreeUtil.getParentOfType(this, ES6ImportExportDeclaration.class);
  }

  /**
   * Whether it is {@code * as ns}, which binds the whole module.
   */
  @Override
  public boolean isNamespaceImport() {
    // Read from the tree, not the stub, so calling it on an element backed only by a stub makes
    // the file parse.
    return getNode().findChildByType(JSTokenTypes.MULT) != null;
  }

  /**
   * The modules of a namespace import, else the default exports of the modules.
   */
  @Override
  @NotNull
  public Collection<PsiElement> findReferencedElements() {
    final ES6ImportExportDeclaration declaration = getDeclaration();
    if (isNamespaceImport()) {
      final ES6FromClause fromClause = declaration != null ? declaration.getFromClause() : null;
      // A namespace import with no from clause gives an empty list, not null.
      return fromClause != null ? fromClause.resolveReferencedElements() : Collections.emptyList();
    }
    // The declaration may be null here; it is passed on as it is.
    return ES6PsiUtil.resolveDefaultExport(declaration);
  }

  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // Always offers its own name wherever the lookup comes from, and returns whether the processor
    // wants to continue.
    return processor.execute(this, state);
  }

  @Override
  @Nullable
  public Icon getIcon(final int flags) {
    return PlatformIcons.IMPORT_ICON;
  }
}
