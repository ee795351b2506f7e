// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.console;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds language consoles.
 */
public final class LanguageConsoleBuilder {
  private LanguageConsoleBuilder() {
  }

  /**
   * A console helper whose input is an in-memory file of the language, named after the console's title.
   */
  public static class MyHelper extends LanguageConsoleImpl.Helper {
    public MyHelper(@NotNull Project project, @NotNull String title, @NotNull Language language) {
      super(project, new LightVirtualFile(title, language.getAssociatedFileType(), ""));
    }
  }

  /**
   * A language console with marks in the gutter of its history.
   */
  public static class GutteredLanguageConsole extends LanguageConsoleImpl {
    private final GutterContentProvider myGutterContentProvider;

    public GutteredLanguageConsole(@NotNull MyHelper helper, @Nullable GutterContentProvider gutterContentProvider) {
      super(helper);
      myGutterContentProvider = gutterContentProvider;
    }
  }
}
