// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/**
 * Icons of common code elements; the stand-in's are blank.
 */
public interface PlatformIcons {
  Icon CLASS_ICON = new BlankIcon();
  Icon FIELD_ICON = new BlankIcon();
  Icon FOLDER_ICON = new BlankIcon();
  Icon FUNCTION_ICON = new BlankIcon();
  Icon IMPORT_ICON = new BlankIcon();
  Icon INTERFACE_ICON = new BlankIcon();
  Icon LIBRARY_ICON = new BlankIcon();
  Icon METHOD_ICON = new BlankIcon();
  Icon PACKAGE_ICON = new BlankIcon();
  Icon PACKAGE_LOCAL_ICON = new BlankIcon();
  Icon PARAMETER_ICON = new BlankIcon();
  Icon PRIVATE_ICON = new BlankIcon();
  Icon PROPERTY_ICON = new BlankIcon();
  Icon PROTECTED_ICON = new BlankIcon();
  Icon PUBLIC_ICON = new BlankIcon();
  Icon VARIABLE_ICON = new BlankIcon();
  Icon XML_TAG_ICON = new BlankIcon();

  final class BlankIcon implements Icon {
    private BlankIcon() {
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return 16;
    }

    @Override
    public int getIconHeight() {
      return 16;
    }
  }
}
