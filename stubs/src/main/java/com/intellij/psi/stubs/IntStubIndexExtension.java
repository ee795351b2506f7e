// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;

public abstract class IntStubIndexExtension<Psi extends PsiElement> extends AbstractStubIndex<Integer, Psi> {
}
