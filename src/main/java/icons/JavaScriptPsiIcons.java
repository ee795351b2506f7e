/*
 * Keeps the icons as static constants in two nested holder classes, Classes for declarations and
 * FileTypes for files, each closed by a private constructor like the outer class. Every icon is a
 * 16-pixel PlaceholderIcon, so all of them report the same width and height and differ only as
 * separate objects.
 */
package icons;

import javax.swing.Icon;

/**
 * Icons of JavaScript, TypeScript and ActionScript files and declarations.
 */
public final class JavaScriptPsiIcons {
  private JavaScriptPsiIcons() {
  }

  public static final class Classes {
    public static final Icon ActionScriptClass = new PlaceholderIcon(16);
    public static final Icon ActionScriptInterface = new PlaceholderIcon(16);
    public static final Icon Alias = new PlaceholderIcon(16);
    public static final Icon JavaScriptClass = new PlaceholderIcon(16);
    public static final Icon TypeScriptClass = new PlaceholderIcon(16);
    public static final Icon TypeScript_alias = new PlaceholderIcon(16);
    public static final Icon Typescript_Enum = new PlaceholderIcon(16);
    public static final Icon Typescript_Interface = new PlaceholderIcon(16);
    public static final Icon Typescript_Module = new PlaceholderIcon(16);

    private Classes() {
    }
  }

  public static final class FileTypes {
    public static final Icon ActionScriptFile = new PlaceholderIcon(16);
    public static final Icon Jsx = new PlaceholderIcon(16);
    public static final Icon TSX = new PlaceholderIcon(16);
    public static final Icon TypeScriptFile = new PlaceholderIcon(16);

    private FileTypes() {
    }
  }
}
