// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages;

import com.intellij.navigation.NavigationItem;

/**
 * What usages are searched for, shown at the top of a usage view.
 */
public interface UsageTarget extends NavigationItem {
}
