package icons;

import javax.swing.Icon;

/**
 * Icons of the style sheet support.
 */
public final class CssIcons {
  /**
   * A 16-pixel square that paints nothing; callers see only its size.
   */
  public static final Icon Property = new PlaceholderIcon(16);

  private CssIcons() {
  }
}
