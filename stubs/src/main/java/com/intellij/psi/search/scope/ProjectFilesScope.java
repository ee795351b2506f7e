// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search.scope;

public final class ProjectFilesScope {
  public static final String NAME = "Project Files";

  private ProjectFilesScope() {
  }
}
