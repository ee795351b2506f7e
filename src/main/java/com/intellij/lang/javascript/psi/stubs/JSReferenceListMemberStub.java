package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of one entry of an extends or implements list.
 */
public interface JSReferenceListMemberStub extends JSStubElement<JSReferenceListMember> {
  /**
   * Text of the entry's reference; may be null, so callers must check before resolving it.
   */
  @Nullable
  String getReferenceText();
}
