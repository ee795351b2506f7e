/*
 * Generic element type for destructuring assignments, parameterised by the PSI interface so that
 * subclasses can reuse it for other destructuring forms. The public constructor uses the default
 * debug name, and the protected one lets a subclass supply its own. Stub creation follows the same
 * var-container rule as the array and object types.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSDestructuringElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringElementStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringElementElementType<PsiT extends JSDestructuringElement>
  extends JSStubElementType<JSDestructuringElementStubImpl<PsiT>, PsiT> {
  public JSDestructuringElementElementType() {
    this("DESTRUCTURING_ASSIGNMENT");
  }

  protected JSDestructuringElementElementType(String debugName) {
    super(debugName);
  }

  @Override
  public @NotNull JSDestructuringElementStubImpl<PsiT> createStub(@NotNull PsiT psi, StubElement parentStub) {
    // Stubs are tagged with this instance, so subclasses produce stubs of their own type.
    return new JSDestructuringElementStubImpl<>(psi, parentStub, this);
  }

  @Override
  public @Nullable PsiElement construct(ASTNode node) {
    // The PSI built is always JSDestructuringElementImpl, whatever PsiT is. The declared return
    // type is only PsiElement, so callers must not assume the result is a PsiT.
    return new JSDestructuringElementImpl<>(node);
  }

  @Override
  public @NotNull JSDestructuringElementStubImpl<PsiT> deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Deserialization uses the same type as createStub, so stubs written and read agree on
    // their element type.
    return new JSDestructuringElementStubImpl<>(dataStream, parentStub, this);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // As with the array and object types, the decision is delegated to the var-container check on
    // this node.
    return JSVarStatementElementType.shouldCreateStubForVarContainer(node);
  }
}
