// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.packaging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepoPackage implements Comparable<RepoPackage> {
  private final String myName;
  private final String myRepoUrl;
  private final String myLatestVersion;

  public RepoPackage(@NotNull String name, @Nullable String repoUrl, @Nullable String latestVersion) {
    myName = name;
    myRepoUrl = repoUrl;
    myLatestVersion = latestVersion;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getRepoUrl() {
    return myRepoUrl;
  }

  @Nullable
  public String getLatestVersion() {
    return myLatestVersion;
  }

  @Override
  public int compareTo(@NotNull RepoPackage o) {
    return myName.compareTo(o.myName);
  }
}
