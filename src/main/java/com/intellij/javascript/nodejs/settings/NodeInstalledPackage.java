/*
 * Describes an installed Node package that also records the directory holding its sources and
 * whether it was installed globally; that directory's path serves as the package's tooltip.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.webcore.packaging.InstalledPackage;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeInstalledPackage extends InstalledPackage {
  private final File mySourceRootDir;
  private final boolean myGlobal;

  public NodeInstalledPackage(@NotNull String name, @Nullable String version, @NotNull File sourceRootDir, boolean global) {
    super(name, version);
    mySourceRootDir = sourceRootDir;
    myGlobal = global;
  }

  @Override
  @Nullable
  public String getTooltipText() {
    return mySourceRootDir.getPath();
  }

  @NotNull
  public File getSourceRootDir() {
    return mySourceRootDir;
  }

  public boolean isGlobal() {
    return myGlobal;
  }

}
