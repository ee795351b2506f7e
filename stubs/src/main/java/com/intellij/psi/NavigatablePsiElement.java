// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.navigation.NavigationItem;

/**
 * An element that can be navigated to.
 */
public interface NavigatablePsiElement extends PsiElement, NavigationItem {
}
