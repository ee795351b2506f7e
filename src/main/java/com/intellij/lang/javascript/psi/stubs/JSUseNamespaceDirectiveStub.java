package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of an ActionScript use namespace directive.
 */
public interface JSUseNamespaceDirectiveStub extends JSStubElement<JSUseNamespaceDirective> {
  /**
   * The namespace the directive names; null when none is recorded.
   */
  @Nullable
  String getNamespaceToBeUsed();
}
