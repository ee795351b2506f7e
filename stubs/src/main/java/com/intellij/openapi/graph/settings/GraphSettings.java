// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.settings;

import com.intellij.openapi.graph.layout.organic.SmartOrganicLayouter;

public interface GraphSettings {
  SmartOrganicLayouter getOrganicLayouter();
}
