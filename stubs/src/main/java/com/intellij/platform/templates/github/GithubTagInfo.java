// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.platform.templates.github;

import org.jetbrains.annotations.NotNull;

/**
 * A release tag of a GitHub repository and the URL of its source archive.
 */
public class GithubTagInfo {
  private final String myName;
  private final String myZipballUrl;

  public GithubTagInfo(@NotNull String name, @NotNull String zipballUrl) {
    myName = name;
    myZipballUrl = zipballUrl;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getZipballUrl() {
    return myZipballUrl;
  }

  @Override
  public String toString() {
    return myName;
  }
}
