// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a debugger tree that gets its children later.
 */
public interface XCompositeNode {
  /**
   * @param last whether no more children come
   */
  void addChildren(@NotNull XValueChildrenList children, boolean last);

  /**
   * Shows the message instead of the children that couldn't be computed.
   */
  void setErrorMessage(@NotNull String errorMessage);

  /**
   * Whether the node is no longer shown, so its children are no longer wanted.
   */
  boolean isObsolete();
}
