// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JarFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "jar";
  public static final String JAR_SEPARATOR = "!/";

  private static final JarFileSystem INSTANCE = new JarFileSystem();

  @NotNull
  public static JarFileSystem getInstance() {
    return INSTANCE;
  }

  @NotNull
  @Override
  public String getProtocol() {
    return PROTOCOL;
  }

  /**
   * The archive file that holds the entry; archives are not read in the stand-in.
   */
  @Nullable
  public VirtualFile getLocalByEntry(@NotNull VirtualFile entry) {
    return null;
  }
}
