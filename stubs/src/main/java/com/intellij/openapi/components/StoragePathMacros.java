// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.components;

public final class StoragePathMacros {
  public static final String WORKSPACE_FILE = "$WORKSPACE_FILE$";
  public static final String CACHE_FILE = "$CACHE_FILE$";

  private StoragePathMacros() {
  }
}
