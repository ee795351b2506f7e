// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

/**
 * Blank placeholders: every icon is an empty 16x16 one.
 */
public final class AllIcons {
  private AllIcons() {
  }

  public static final class Actions {
    public static final Icon Close = EmptyIcon.ICON_16;
    public static final Icon CloseHovered = EmptyIcon.ICON_16;
    public static final Icon Collapseall = EmptyIcon.ICON_16;
    public static final Icon Colors = EmptyIcon.ICON_16;
    public static final Icon Compile = EmptyIcon.ICON_16;
    public static final Icon EditSource = EmptyIcon.ICON_16;
    public static final Icon Expandall = EmptyIcon.ICON_16;
    public static final Icon ForceRefresh = EmptyIcon.ICON_16;
    public static final Icon GC = EmptyIcon.ICON_16;
    public static final Icon Install = EmptyIcon.ICON_16;
    public static final Icon Lightning = EmptyIcon.ICON_16;
    public static final Icon Preview = EmptyIcon.ICON_16;
    public static final Icon PreviewDetails = EmptyIcon.ICON_16;
    public static final Icon Refresh = EmptyIcon.ICON_16;
  }

  public static final class Debugger {
    public static final Icon EvaluationResult = EmptyIcon.ICON_16;
    public static final Icon PromptInputHistory = EmptyIcon.ICON_16;
  }

  public static final class FileTypes {
    public static final Icon AddAny = EmptyIcon.ICON_16;
    public static final Icon Html = EmptyIcon.ICON_16;
    public static final Icon JavaScript = EmptyIcon.ICON_16;
    public static final Icon Json = EmptyIcon.ICON_16;
    public static final Icon Xhtml = EmptyIcon.ICON_16;
  }

  public static final class General {
    public static final Icon Add = EmptyIcon.ICON_16;
    public static final Icon BalloonWarning = EmptyIcon.ICON_16;
    public static final Icon ContextHelp = EmptyIcon.ICON_16;
    public static final Icon Dropdown = EmptyIcon.ICON_16;
    public static final Icon ImplementingMethod = EmptyIcon.ICON_16;
    public static final Icon OverridingMethod = EmptyIcon.ICON_16;
    public static final Icon Remove = EmptyIcon.ICON_16;
    public static final Icon Settings = EmptyIcon.ICON_16;
  }

  public static final class Gutter {
    public static final Icon ImplementingMethod = EmptyIcon.ICON_16;
    public static final Icon OverridingMethod = EmptyIcon.ICON_16;
  }

  public static final class Ide {
    public static final Icon ErrorPoint = EmptyIcon.ICON_16;
    public static final Icon Link = EmptyIcon.ICON_16;
  }

  public static final class Json {
    public static final Icon Object = EmptyIcon.ICON_16;
  }

  public static final class Nodes {
    public static final Icon Annotationtype = EmptyIcon.ICON_16;
    public static final Icon C_plocal = EmptyIcon.ICON_16;
    public static final Icon FinalMark = EmptyIcon.ICON_16;
    public static final Icon Folder = EmptyIcon.ICON_16;
    public static final Icon MultipleTypeDefinitions = EmptyIcon.ICON_16;
    public static final Icon PpLibFolder = EmptyIcon.ICON_16;
    public static final Icon PropertyRead = EmptyIcon.ICON_16;
    public static final Icon PropertyReadStatic = EmptyIcon.ICON_16;
    public static final Icon PropertyReadWrite = EmptyIcon.ICON_16;
    public static final Icon PropertyReadWriteStatic = EmptyIcon.ICON_16;
    public static final Icon PropertyWrite = EmptyIcon.ICON_16;
    public static final Icon PropertyWriteStatic = EmptyIcon.ICON_16;
    public static final Icon StaticMark = EmptyIcon.ICON_16;
    public static final Icon Test = EmptyIcon.ICON_16;
    public static final Icon TestGroup = EmptyIcon.ICON_16;
  }

  public static final class ToolbarDecorator {
    public static final Icon Export = EmptyIcon.ICON_16;
    public static final Icon Import = EmptyIcon.ICON_16;
  }

  public static final class Xml {
    public static final Icon Css_class = EmptyIcon.ICON_16;
  }
}
