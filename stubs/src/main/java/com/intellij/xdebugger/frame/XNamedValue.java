// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

/**
 * A value with the name it is shown under.
 */
public abstract class XNamedValue extends XValue {
  private final String myName;

  protected XNamedValue(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public final String getName() {
    return myName;
  }
}
