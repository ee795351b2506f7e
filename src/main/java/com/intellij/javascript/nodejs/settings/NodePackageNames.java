/*
 * Pairs a list of package names with the time in milliseconds at which the list was generated, and
 * exposes both unchanged through getters.
 */
package com.intellij.javascript.nodejs.settings;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NodePackageNames {
  private final long myGenerationTimeMillis;
  private final List<String> myNames;

  public NodePackageNames(long generationTimeMillis, @NotNull List<String> names) {
    myGenerationTimeMillis = generationTimeMillis;
    myNames = names;
  }

  public long getGenerationTimeMillis() {
    return myGenerationTimeMillis;
  }

  @NotNull
  public List<String> getNames() {
    return myNames;
  }

  public boolean isValid() {
    return isValid(myGenerationTimeMillis);
  }

  public static boolean isValid(long generationTimeMillis) {
    return true;
  }
}
