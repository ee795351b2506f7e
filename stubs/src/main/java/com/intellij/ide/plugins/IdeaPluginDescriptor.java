// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public interface IdeaPluginDescriptor {
  PluginId getPluginId();

  String getName();
}
