/*
 * Pairs a package name with its version, which may be null; toString prints name@rawVersion, or
 * name@? when no version is known.
 */
package com.intellij.javascript.nodejs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.util.text.SemVer;

/**
 * The name and the version of a package as its package.json gives them.
 */
public class NodePackageVersion {
  private final String myPackageName;
  private final SemVer mySemVer;

  public NodePackageVersion(@NotNull String packageName, @Nullable SemVer semVer) {
    myPackageName = packageName;
    mySemVer = semVer;
  }

  @NotNull
  public String getPackageName() {
    return myPackageName;
  }

  @Nullable
  public SemVer getSemVer() {
    return mySemVer;
  }

  @Override
  public String toString() {
    return myPackageName + "@" + (mySemVer != null ? mySemVer.getRawVersion() : "?");
  }
}
