/*
 * Models an include directive that names another file by a quoted path. The path text comes from
 * the stub when one is loaded and otherwise from the string-literal token in the tree. References
 * are always built from that token, one per path segment, through FileReferenceSet, and
 * resolveFile takes the last of them to reach the included file.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.impl.JSStubbedStatementImpl;
import com.intellij.lang.javascript.psi.stubs.JSIncludeDirectiveStub;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ActionScript {@code include "file.as"} directive: the string is a path relative to the
 * including file, each of its segments is a file reference and the last one is the included file.
 */
public class JSIncludeDirectiveImpl extends JSStubbedStatementImpl<JSIncludeDirectiveStub> implements JSIncludeDirective {
  public JSIncludeDirectiveImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSIncludeDirectiveImpl(@NotNull final JSIncludeDirectiveStub stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSIncludeDirective(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /**
   * The path without its quotes.
   */
  @Override
  @Nullable
  public String getIncludeText() {
    final JSIncludeDirectiveStub stub = getGreenStub();
    // A loaded stub answers without reading the tree, so the path is available even when only the
    // index data is present.
    if (stub != null) return stub.getIncludeText();
    final ASTNode pathNode = getPathNode();
    return pathNode != null ? StringUtil.unquoteString(pathNode.getText()) : null;
  }

  @Nullable
  private ASTNode getPathNode() {
    return getNode().findChildByType(JSTokenTypes.STRING_LITERALS);
  }

  /**
   * One file reference per path segment.
   */
  @Override
  @NotNull
  public PsiReference[] getReferences() {
    final ASTNode pathNode = getPathNode();
    if (pathNode == null) return PsiReference.EMPTY_ARRAY;
    final String quoted = pathNode.getText();
    final String path = StringUtil.unquoteString(quoted);
    // The start is relative to this element, because the reference set places its ranges inside
    // it. One is added to skip the opening quote only when unquoting made the text shorter: with
    // the element at 100, the literal at 108 and a quoted path, the start is 9.
    final int pathStart = pathNode.getStartOffset() - getNode().getStartOffset() + (quoted.length() > path.length() ? 1 : 0);
    return new FileReferenceSet(path, this, pathStart, null, true).getAllReferences();
  }

  @Override
  @Nullable
  public PsiFile resolveFile() {
    final PsiReference[] references = getReferences();
    if (references.length == 0) return null;
    // The last reference is the one naming the file itself, while the earlier segments lead to it
    // through the folders.
    final PsiReference last = references[references.length - 1];
    final PsiElement resolved = last instanceof FileReference ? last.resolve() : null;
    // A last segment that is not a file reference, or that does not resolve to a file, gives null.
    return resolved instanceof PsiFile ? (PsiFile)resolved : null;
  }
}
