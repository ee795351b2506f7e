package com.intellij.javascript.jest;

import org.jetbrains.annotations.NotNull;

/**
 * How a package that runs Jest is started: the script of it to run, and whether it is one of react-scripts and its
 * forks (which run Jest through their "scripts/test.js").
 */
public final class JestPkgInfo {
  @NotNull private final String myBinFilePath;
  /**
   * True for react-scripts and its forks, which start Jest through their "scripts/test.js".
   */
  private final boolean myReactScriptsFamily;

  public JestPkgInfo(@NotNull String binFilePath, boolean reactScriptsFamily) {
    myBinFilePath = binFilePath;
    myReactScriptsFamily = reactScriptsFamily;
  }

  /**
   * The path of the script relative to the directory of the package, e.g. "bin/jest.js".
   */
  @NotNull
  public String getBinFilePath() {
    return myBinFilePath;
  }

  public boolean isReactScriptsFamily() {
    return myReactScriptsFamily;
  }
}
