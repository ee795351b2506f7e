// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator;

/**
 * The application-wide duplicate search settings.
 */
public class DuplocatorSettings {
  private static final DuplocatorSettings ourInstance = new DuplocatorSettings();

  public static DuplocatorSettings getInstance() {
    return ourInstance;
  }
}
