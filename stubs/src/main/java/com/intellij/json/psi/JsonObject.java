// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface JsonObject extends JsonValue {
  @NotNull
  List<JsonProperty> getPropertyList();

  @Nullable
  default JsonProperty findProperty(@NotNull String name) {
    for (JsonProperty property : getPropertyList()) {
      if (property.getName().equals(name)) return property;
    }
    return null;
  }
}
