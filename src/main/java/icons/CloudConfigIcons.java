/*
 * Declares the icons as shared constants, each a PlaceholderIcon built with the same argument when
 * the class loads; the private constructor prevents instances.
 */
package icons;

import javax.swing.Icon;

/**
 * Icons of the settings synchronization status widget.
 */
public final class CloudConfigIcons {
  public static final Icon Connected = new PlaceholderIcon(16);
  public static final Icon Io_error = new PlaceholderIcon(16);
  public static final Icon Io_operation = new PlaceholderIcon(16);
  public static final Icon Not_connected = new PlaceholderIcon(16);
  public static final Icon Update = new PlaceholderIcon(16);

  private CloudConfigIcons() {
  }
}
