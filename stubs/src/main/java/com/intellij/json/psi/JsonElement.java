// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;

public interface JsonElement extends PsiElement {
}
