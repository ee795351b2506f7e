// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IStubFileElementType;

public class PsiFileStubImpl<T extends PsiFile> extends StubBase<T> implements PsiFileStub<T> {
  public PsiFileStubImpl(T file) {
    super(null, null);
    if (file != null) setPsi(file);
  }

  @Override
  public IStubFileElementType getType() {
    // Null here; the host's file stub returns a file element type.
    return null;
  }
}
