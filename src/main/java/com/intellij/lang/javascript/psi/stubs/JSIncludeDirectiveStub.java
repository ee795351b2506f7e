/*
 * Keeps the text of an ActionScript include directive in its stub.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of an ActionScript include directive.
 */
public interface JSIncludeDirectiveStub extends JSStubElement<JSIncludeDirective> {
  /**
   * Null when the stub holds no include text.
   */
  @Nullable
  String getIncludeText();
}
