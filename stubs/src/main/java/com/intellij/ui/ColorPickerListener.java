// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Color;

public interface ColorPickerListener {
  void colorChanged(Color color);

  void closed(Color color);
}
