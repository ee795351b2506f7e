// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagnostic;

import com.intellij.openapi.extensions.PluginId;
import org.jetbrains.annotations.Nullable;

public class PluginException extends RuntimeException {
  public PluginException(Throwable cause, @Nullable PluginId pluginId) {
    super(pluginId == null ? String.valueOf(cause) : cause + " [plugin " + pluginId + "]", cause);
  }
}
