// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ultimate;

public final class PluginVerifier {
  private PluginVerifier() {
  }

  public static void verifyUltimatePlugin() {
  }
}
