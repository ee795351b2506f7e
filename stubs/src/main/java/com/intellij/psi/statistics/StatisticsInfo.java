// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.statistics;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * What a choice is counted under: a context and the value chosen in it.
 */
public class StatisticsInfo {
  private final String myContext;
  private final String myValue;

  public StatisticsInfo(@NonNls @NotNull String context, @NonNls @NotNull String value) {
    myContext = context;
    myValue = value;
  }

  @Override
  public String toString() {
    return myContext + "::::" + myValue;
  }
}
