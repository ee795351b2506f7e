// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries.ui;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Marks for a library that applies (checked) or does not apply (unchecked) to the current file; blank images here.
 */
public final class ScriptingLibraryIcons {
  public static final Icon CHECKED_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  public static final Icon UNCHECKED_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

  private ScriptingLibraryIcons() {
  }
}
