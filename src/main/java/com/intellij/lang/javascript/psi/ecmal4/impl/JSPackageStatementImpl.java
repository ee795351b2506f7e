/*
 * Represents a package block: a dotted name followed by a body of statements. The name, qualified
 * name, namespace and namespace type come from the stub when one is loaded; otherwise they are
 * derived from the reference-expression name node, and the namespace is the qualified name with
 * its last segment dropped. setName builds on getNamespace and setQualifiedName to rewrite the
 * name node in the tree. processDeclarations offers the imports and body declarations to resolve
 * processors, and statement edits go through the shared change utilities.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSPackageStatementStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.TokenType;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.ArrayFactory;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ActionScript package, {@code package a.b.c { ... }}: the name is the last segment of the
 * written reference, its qualifier is the namespace, and the statements of the body are its
 * statements. The top-level package ({@code package { ... }}) has the empty qualified name.
 */
public class JSPackageStatementImpl extends JSQualifiedNamedElementBaseImpl<JSPackageStatementStub> implements JSPackageStatement {
  /**
   * Lets getStubOrPsiChildren build a typed array whether the children come from stubs or from the
   * tree.
   */
  private static final ArrayFactory<JSSourceElement> SOURCE_ELEMENT_ARRAY_FACTORY = JSSourceElement[]::new;

  public JSPackageStatementImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSPackageStatementImpl(@NotNull final JSPackageStatementStub stub) {
    super(stub, JSStubElementTypes.PACKAGE_STATEMENT);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSPackageStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /**
   * The qualified package name written after the keyword.
   */
  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    return getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
  }

  @Override
  @Nullable
  public String getName() {
    final JSPackageStatementStub stub = getGreenStub();
    if (stub != null) return stub.getName();
    final ASTNode nameNode = findNameIdentifier();
    // Only the last segment is returned, so a.b.c gives c. Without a name node, as in the
    // top-level package, this gives null while getQualifiedName gives the empty string.
    return nameNode != null ? ((JSReferenceExpression)nameNode.getPsi()).getReferencedName() : null;
  }

  @Override
  @Nullable
  public String getQualifiedName() {
    final JSPackageStatementStub stub = getGreenStub();
    if (stub != null) return stub.getQualifiedName();
    final ASTNode nameNode = findNameIdentifier();
    // Spaces written between segments are removed, so a . b becomes a.b. A missing name node gives
    // the empty string rather than null.
    return nameNode != null ? StringUtil.replace(nameNode.getText(), " ", "") : "";
  }

  /**
   * The enclosing packages, {@code a.b} for {@code a.b.c}; none for a one-segment name.
   */
  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    final JSPackageStatementStub stub = getGreenStub();
    if (stub != null) return stub.getNamespace();
    final String qualifiedName = getQualifiedName();
    // Requiring a dot past position 0 gives null for the empty name and for a name without a dot.
    // For a.b.c the last dot is at 3 and the namespace is a.b.
    final int lastDot = qualifiedName != null ? qualifiedName.lastIndexOf('.') : -1;
    return lastDot > 0 ? JSQualifiedNameImpl.fromQualifiedName(qualifiedName.substring(0, lastDot)) : null;
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    final JSPackageStatementStub stub = getGreenStub();
    if (stub != null) return stub.getJSNamespace();
    return JSNamedTypeFactory.createNamespace(getNamespace(), JSContext.STATIC, this, true);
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
  public boolean isNamespaceExplicitlyDeclared() {
    return true;
  }

  /**
   * Renames the last segment of the package name.
   */
  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    // Only the last segment is replaced: renaming a.b.c to d writes a.b.d, and a one-segment
    // package simply becomes the new name.
    final JSQualifiedName namespace = getNamespace();
    setQualifiedName(namespace != null ? namespace.getQualifiedName() + "." + name : name);
    return this;
  }

  /**
   * Writes the whole package name; the empty name makes it the top-level package.
   */
  @Override
  public void setQualifiedName(@NotNull final String qName) throws IncorrectOperationException {
    final ASTNode nameNode = findNameIdentifier();
    // An empty name removes the name node and the whitespace before it, so the keyword is left
    // alone before the body. Nothing happens when there is no name node.
    if (qName.isEmpty()) {
      if (nameNode != null) {
        final ASTNode before = nameNode.getTreePrev();
        getNode().removeChild(nameNode);
        if (before != null && before.getElementType() == TokenType.WHITE_SPACE) getNode().removeChild(before);
      }
      return;
    }
    // The new name is parsed as an expression in the context of this element before it replaces or
    // joins the tree.
    final ASTNode newName = JSChangeUtil.createExpressionWithContext(qName, this);
    if (nameNode != null) {
      getNode().replaceChild(nameNode, newName);
      return;
    }
    // With no existing name, the new node goes right after the package keyword and a space is
    // added beside it so the two do not run together. An element without the keyword cannot take a
    // name, so it throws.
    final ASTNode keyword = getNode().findChildByType(JSTokenTypes.PACKAGE_KEYWORD);
    if (keyword == null) throw new IncorrectOperationException("No package keyword in " + getText());
    final ASTNode anchor = keyword.getTreeNext();
    getNode().addChild(newName, anchor);
    JSChangeUtil.addWs(getNode(), newName, " ");
  }

  /**
   * The statements, functions and classes of the package body.
   */
  @Override
  @NotNull
  public JSSourceElement[] getStatements() {
    // Children in the source-element set are read from stubs when they are available, so the body
    // can be listed without parsing.
    return getStubOrPsiChildren(JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS, SOURCE_ELEMENT_ARRAY_FACTORY);
  }

  /**
   * From inside the package its imports, and when the processing options ask for it its
   * declarations, are offered; what is offered depends on the options of the processor.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // Processors that are not resolve processors use the default options, so any scope processor
    // can walk the package.
    final ResolveProcessor.ProcessingOptions options = processor instanceof ResolveProcessor
                                                       ? ((ResolveProcessor)processor).getProcessingOptions()
                                                       : ResolveProcessor.DEFAULT_RESOLVE;
    final boolean processImports = options.toProcessPackageImports(lastParent, this);
    final boolean processContent = options.toProcessPackageContent(lastParent, this);
    // When the options want neither imports nor content, nothing is offered and true lets the walk
    // continue outward.
    if (!processImports && !processContent) return true;

    for (JSSourceElement element : getStatements()) {
      if (element instanceof JSImportStatement) {
        if (processImports && !processor.execute(element, state)) return false;
      }
      else if (processContent) {
        // A var statement is not itself a declaration, so each of its variables is offered
        // instead: var x, y offers x and then y.
        if (element instanceof JSVarStatement) {
          for (JSVariable variable : ((JSVarStatement)element).getVariables()) {
            if (!processor.execute(variable, state)) return false;
          }
        }
        else if (!processor.execute(element, state)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public Icon getIcon(final int flags) {
    return PlatformIcons.PACKAGE_ICON;
  }

  @Override
  public JSStatement addStatementBefore(final JSStatement toAdd) throws IncorrectOperationException {
    // The new statement becomes a sibling in the parent, placed just before this package.
    return (JSStatement)JSChangeUtil.doAddBefore(getParent(), toAdd, this);
  }

  @Override
  public JSStatement addStatementAfter(final JSStatement toAdd) throws IncorrectOperationException {
    return (JSStatement)JSChangeUtil.doAddAfter(getParent(), toAdd, this);
  }

  @Override
  public JSStatement replace(final JSStatement newStatement) {
    return JSChangeUtil.replaceStatement(this, newStatement);
  }

  @Override
  public void delete() throws IncorrectOperationException {
    JSPsiImplUtils.deleteFromTree(this);
  }
}
