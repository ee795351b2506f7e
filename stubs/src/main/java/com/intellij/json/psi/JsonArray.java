// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface JsonArray extends JsonValue {
  @NotNull
  List<JsonValue> getValueList();
}
