// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.vfs.ex.temp;

import com.intellij.openapi.vfs.LocalFileSystem;
import org.jetbrains.annotations.NotNull;

public class TempFileSystem extends LocalFileSystem {
  private static final TempFileSystem INSTANCE = new TempFileSystem();

  @NotNull
  public static TempFileSystem getInstance() {
    return INSTANCE;
  }

  @NotNull
  @Override
  public String getProtocol() {
    return "temp";
  }
}
