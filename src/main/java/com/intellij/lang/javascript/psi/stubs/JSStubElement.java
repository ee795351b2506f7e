package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

/**
 * A stub of the JavaScript tree. The stub makes its own element, writes its own data and puts its
 * own entries into the indexes; its element type only hands these calls over.
 */
public interface JSStubElement<T extends PsiElement> extends StubElement<T> {
  T createPsi();

  /**
   * Write fields in exactly the order the reading constructor reads them back; any mismatch
   * misreads the rest of the stream.
   */
  void serialize(StubOutputStream dataStream) throws IOException;

  void index(IndexSink sink);
}
