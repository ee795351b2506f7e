/*
 * Implements an import statement element, backed by a stub when one is loaded. getImportText takes
 * the text from the stub, or else from the child reference expression. delete also tidies
 * whitespace when the file is embedded in an XML attribute value, so the surrounding attribute
 * text does not keep a stray gap.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.impl.JSStubbedStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSImportStatementStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.TokenType;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public class JSImportStatementImpl extends JSStubbedStatementImpl<JSImportStatementStub> implements JSImportStatement {

  public JSImportStatementImpl(ASTNode node) {
    super(node);
  }

  public JSImportStatementImpl(JSImportStatementStub stub) {
    super(stub, JSElementTypes.IMPORT_STATEMENT);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSImportStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  public String getImportText() {
    JSImportStatementStub stub = getGreenStub();
    if (stub != null) {
      return stub.getImportText();
    }
    // Without a stub, this is the text of the first reference expression child, such as a.b.C, or
    // null if there is none.
    final ASTNode node = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    return node != null ? node.getText() : null;
  }

  @Override
  public void delete() throws IncorrectOperationException {
    // A file whose context is an XmlAttributeValue holds code embedded in an XML attribute, where
    // a leftover space would stay in the attribute's text.
    if (getContainingFile().getContext() instanceof XmlAttributeValue) {
      ASTNode next = getNode().getTreeNext();

      // Remove the following white space too, unless it spans a line break
      if (next != null && next.getElementType() == TokenType.WHITE_SPACE && !next.getText().contains("\n")) {
        // This is done before super.delete, while this node is still attached and its following
        // sibling and parent can still be reached.
        getNode().getTreeParent().removeChild(next);
      }
    }
    super.delete();
  }
}
