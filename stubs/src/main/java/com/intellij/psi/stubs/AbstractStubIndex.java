// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;

public abstract class AbstractStubIndex<Key, Psi extends PsiElement> implements StubIndexExtension<Key, Psi> {
  @Override
  public int getVersion() {
    return 0;
  }
}
