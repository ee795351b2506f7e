// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Color;

public interface LightColors {
  Color YELLOW = new JBColor(new Color(0xffffcc), new Color(0x646432));
  Color RED = new JBColor(new Color(0xffcccc), new Color(0x643232));
}
