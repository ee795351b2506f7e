// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.Nullable;

public interface NamedStub<T extends PsiNamedElement> extends StubElement<T> {
  @Nullable
  String getName();
}
