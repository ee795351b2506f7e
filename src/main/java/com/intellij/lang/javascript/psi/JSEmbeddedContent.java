package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub;
import com.intellij.psi.StubBasedPsiElement;

/**
 * The contents of an embedded JavaScript fragment, e.g. in a script tag of HTML.
 */
public interface JSEmbeddedContent extends JSExecutionScope, JSElement, StubBasedPsiElement<JSEmbeddedContentStub> {
}
