/*
 * Element type for include directives that links the parser's AST node, the PSI element and the
 * stub. construct wraps a parsed node in JSIncludeDirectiveImpl, createStub builds a stub from
 * that PSI element, and deserialize rebuilds the same kind of stub from a stub stream. Both stub
 * paths hand this element type to the stub constructor along with the parent stub.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIncludeDirectiveImpl;
import com.intellij.lang.javascript.psi.stubs.JSIncludeDirectiveStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSIncludeDirectiveStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSIncludeDirectiveElementType extends JSStubElementType<JSIncludeDirectiveStub, JSIncludeDirective> {
  public JSIncludeDirectiveElementType() {
    // Debug name passed to the base element type.
    super("INCLUDE_DIRECTIVE");
  }

  /**
   * Used when a stub is built from a live PSI element rather than read back from storage.
   */
  @NotNull
  public JSIncludeDirectiveStub createStub(@NotNull final JSIncludeDirective psi, final StubElement parentStub) {
    return new JSIncludeDirectiveStubImpl(psi, parentStub, this);
  }

  public PsiElement construct(final ASTNode node) {
    return new JSIncludeDirectiveImpl(node);
  }

  /**
   * Counterpart of createStub, reading the stub from serialized stub data.
   */
  @NotNull
  public JSIncludeDirectiveStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSIncludeDirectiveStubImpl(dataStream, parentStub, this);
  }
}
