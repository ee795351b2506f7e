package icons;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/**
 * A blank square icon that stands for a picture of the plug-in's icon set.
 */
final class PlaceholderIcon implements Icon {
  private final int mySize;

  /**
   * The size is both width and height and is not checked, so zero or a negative size is kept as
   * given.
   */
  PlaceholderIcon(int size) {
    mySize = size;
  }

  /**
   * Paints nothing, so the square keeps whatever the component painted beneath it.
   */
  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    return mySize;
  }

  @Override
  public int getIconHeight() {
    return mySize;
  }
}
