// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IStubFileElementType;

public interface PsiFileStub<T extends PsiFile> extends StubElement<T> {
  IStubFileElementType getType();
}
