package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSEmbeddedContent;

/**
 * Stub of JavaScript embedded in another language.
 */
public interface JSEmbeddedContentStub extends JSStubElement<JSEmbeddedContent> {
}
