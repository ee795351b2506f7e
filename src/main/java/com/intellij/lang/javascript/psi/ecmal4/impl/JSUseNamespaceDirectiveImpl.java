/*
 * Reads the namespace named by a use-namespace directive from the stub when one is loaded, and
 * from the reference expression child in the tree otherwise. The two constructors match the two
 * ways the element is built: from a parsed node or from a stub.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.lang.javascript.psi.impl.JSStubbedStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSUseNamespaceDirectiveStub;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ActionScript {@code use namespace ns;} directive, which opens the members declared in the
 * namespace to unqualified access.
 */
public class JSUseNamespaceDirectiveImpl extends JSStubbedStatementImpl<JSUseNamespaceDirectiveStub> implements JSUseNamespaceDirective {
  public JSUseNamespaceDirectiveImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSUseNamespaceDirectiveImpl(@NotNull final JSUseNamespaceDirectiveStub stub) {
    // The stub element type ties a stub-built element to the same directive kind as the parsed
    // one.
    super(stub, JSStubElementTypes.USE_NAMESPACE_DIRECTIVE);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSUseNamespaceDirective(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /**
   * The namespace as written, e.g. {@code mx_internal}.
   */
  @Override
  @Nullable
  public String getNamespaceToBeUsed() {
    // With a stub present the name comes without reading the tree; only when it is null is the
    // reference child looked up.
    final JSUseNamespaceDirectiveStub stub = getGreenStub();
    if (stub != null) return stub.getNamespaceToBeUsed();
    final JSReferenceExpression reference = getNamespaceReference();
    // The text of the reference as written, so a qualified reference keeps its dots; with no
    // reference child the result is null.
    return reference != null ? reference.getText() : null;
  }

  @Override
  @Nullable
  public JSReferenceExpression getNamespaceReference() {
    // Works on the tree, unlike the stub path above; only the first reference-expression child is
    // taken.
    final ASTNode node = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    return node != null ? (JSReferenceExpression)node.getPsi() : null;
  }
}
