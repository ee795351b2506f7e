// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;

/**
 * An on/off option of inlay hints, with its id, its name and its value (here always the default one).
 */
public final class Option {
  private final String myId;
  private final String myName;
  private final boolean myDefaultValue;

  public Option(@NotNull String id, @NotNull String name, boolean defaultValue) {
    myId = id;
    myName = name;
    myDefaultValue = defaultValue;
  }

  /**
   * Default only; the IDE reads settings.
   */
  public boolean get() {
    return myDefaultValue;
  }

  @Override
  public String toString() {
    return myId + " (" + myName + ")";
  }
}
