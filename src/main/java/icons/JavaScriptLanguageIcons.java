/*
 * Holds the icons of the JavaScript tools as static constants, grouped into nested holder classes
 * by tool family. Every holder has a private constructor, so it only serves as a namespace. Every
 * icon is a PlaceholderIcon whose only property is its square size: 16 pixels for most, 13 for the
 * tool-window and small variants (Gulp_toolwindow, Grunt_toolwindow, Npm_13, Flow13). The
 * constants are created when their nested class is first initialised, and callers read them as
 * plain static fields.
 */
package icons;

import javax.swing.Icon;

/**
 * Icons of the JavaScript tools: build tools, test runners, Node.js, Flow and TypeScript.
 */
public final class JavaScriptLanguageIcons {
  private JavaScriptLanguageIcons() {
  }

  public static final class BuildTools {
    public static final Icon Gulp16 = new PlaceholderIcon(16);
    public static final Icon Gulp_toolwindow = new PlaceholderIcon(13);

    private BuildTools() {
    }

    /**
     * Grunt and Npm are nested one level deeper, so callers reach them as BuildTools.Grunt and
     * BuildTools.Npm.
     */
    public static final class Grunt {
      public static final Icon Grunt = new PlaceholderIcon(16);
      public static final Icon Grunt_toolwindow = new PlaceholderIcon(13);

      private Grunt() {
      }
    }

    public static final class Npm {
      public static final Icon Npm_13 = new PlaceholderIcon(13);
      public static final Icon Npm_16 = new PlaceholderIcon(16);

      private Npm() {
      }
    }
  }

  public static final class FileTypes {
    public static final Icon Stylelint = new PlaceholderIcon(16);

    private FileTypes() {
    }
  }

  public static final class Flowjs {
    public static final Icon Flow13 = new PlaceholderIcon(13);

    private Flowjs() {
    }
  }

  public static final class Jest {
    public static final Icon Jest = new PlaceholderIcon(16);

    private Jest() {
    }
  }

  public static final class Logos {
    public static final Icon Jsx_16 = new PlaceholderIcon(16);
    public static final Icon Twitter_bootstrap_logo = new PlaceholderIcon(16);

    private Logos() {
    }
  }

  public static final class Nodejs {
    public static final Icon Nodejs = new PlaceholderIcon(16);
    public static final Icon Yarn = new PlaceholderIcon(16);

    private Nodejs() {
    }
  }

  public static final class Typescript {
    public static final Icon CompileTypeScript = new PlaceholderIcon(16);
    public static final Icon TypeScript_Compiler = new PlaceholderIcon(16);

    private Typescript() {
    }
  }
}
