// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.awt.Color;

public final class DarculaColors {
  public static final Color BLUE = new Color(0x5394ec);
  public static final Color RED = new Color(0xfa5b5b);

  private DarculaColors() {
  }
}
