// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml;

import org.jetbrains.annotations.NotNull;

public abstract class Html5SchemaProvider {
  /**
   * Fixed name here; the host gives the schema's full location.
   */
  @NotNull
  public static String getHtml5SchemaLocation() {
    return "html5.rnc";
  }
}
