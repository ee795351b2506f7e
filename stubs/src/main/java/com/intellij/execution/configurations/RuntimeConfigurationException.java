// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configurations;

public class RuntimeConfigurationException extends Exception {
  public RuntimeConfigurationException(String message) {
    super(message);
  }

  /**
   * The title is dropped here; the host keeps it.
   */
  public RuntimeConfigurationException(String message, String title) {
    super(message);
  }
}
