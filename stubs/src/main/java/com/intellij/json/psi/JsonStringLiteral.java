// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;

public interface JsonStringLiteral extends JsonLiteral {
  @NotNull
  String getValue();

  boolean isPropertyName();
}
