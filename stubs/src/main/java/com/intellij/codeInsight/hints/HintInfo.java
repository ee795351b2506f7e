// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * What a parameter hint is about, for the list of methods whose hints are hidden.
 */
public abstract class HintInfo {
  /**
   * A call of a method (by qualified name) with its parameter names.
   */
  public static class MethodInfo extends HintInfo {
    private final String myFullyQualifiedName;
    private final List<String> myParamNames;

    public MethodInfo(@NotNull String fullyQualifiedName, @NotNull List<String> paramNames) {
      myFullyQualifiedName = fullyQualifiedName;
      myParamNames = paramNames;
    }

    @Override
    public String toString() {
      return myFullyQualifiedName + myParamNames;
    }
  }
}
