// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.project;

public class IndexNotReadyException extends RuntimeException {
  public IndexNotReadyException() {
    super("Indexes are not ready");
  }
}
