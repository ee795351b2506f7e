/*
 * Represents a namespace declaration with optional modifiers, a name and an initial value. The
 * name node may be a reference expression or a plain identifier token, and the modifiers come from
 * the stubbed attribute list. The value is the text of the literal after the equals sign, read
 * from the stub when one is loaded. Insert, replace and delete go through the shared change
 * utilities, working on the parent so that new statements become siblings of this declaration.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceDeclarationStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.TokenType;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ActionScript namespace declaration, {@code public namespace mx_internal = "http://..."}: a
 * named declaration with modifiers whose value is the URI string after {@code =}.
 */
public class JSNamespaceDeclarationImpl extends JSQualifiedNamedElementBaseImpl<JSNamespaceDeclarationStub>
  implements JSNamespaceDeclaration {
  public JSNamespaceDeclarationImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSNamespaceDeclarationImpl(@NotNull final JSNamespaceDeclarationStub stub) {
    super(stub, JSStubElementTypes.NAMESPACE_DECLARATION);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSNamespaceDeclaration(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /**
   * The name after the {@code namespace} keyword, written as a reference or as a bare identifier.
   */
  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    final ASTNode reference = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    // A reference expression is preferred, and the first identifier-like token counts as the name
    // only when there is none.
    return reference != null ? reference : getNode().findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  /**
   * The string after {@code =} as written, with its quotes.
   */
  @Override
  @Nullable
  public String getInitialValueString() {
    final JSNamespaceDeclarationStub stub = getGreenStub();
    if (stub != null) return stub.getInitialValueString();
    final ASTNode eq = getNode().findChildByType(JSTokenTypes.EQ);
    // A missing equals sign leaves value null, so the method returns null.
    ASTNode value = eq != null ? eq.getTreeNext() : null;
    // Whitespace and comments after the equals sign are skipped, so that a comment placed before
    // the string still lets the literal be found.
    while (value != null && (value.getElementType() == TokenType.WHITE_SPACE || JSTokenTypes.COMMENTS.contains(value.getElementType()))) {
      value = value.getTreeNext();
    }
    if (value == null) return null;
    // Both a bare string token and a wrapped literal expression are accepted, and the quotes stay
    // in the result. Any other value, such as an identifier, gives null.
    if (JSTokenTypes.STRING_LITERALS.contains(value.getElementType()) || value.getElementType() == JSElementTypes.LITERAL_EXPRESSION) {
      return value.getText();
    }
    return null;
  }

  @Override
  public Icon getIcon(final int flags) {
    return JSIconProvider.getForLanguage(this).getClassIcon();
  }

  @Override
  public JSStatement addStatementBefore(final JSStatement toAdd) throws IncorrectOperationException {
    // The new statement is inserted into the parent just before this declaration, and the result
    // is cast back to a statement.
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
