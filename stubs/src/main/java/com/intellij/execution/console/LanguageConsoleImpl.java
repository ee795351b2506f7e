// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A console with an input line in a language (evaluated expressions) above the history of its output.
 */
public class LanguageConsoleImpl extends ConsoleViewImpl {
  public LanguageConsoleImpl(@NotNull Helper helper) {
    super(helper.project, true);
  }

  /**
   * The editor of the output history; null while the console is not shown (always here).
   */
  @Nullable
  public Editor getHistoryViewer() {
    return getEditor();
  }

  public static class Helper {
    public final Project project;
    public final VirtualFile virtualFile;

    public Helper(@NotNull Project project, @NotNull VirtualFile virtualFile) {
      this.project = project;
      this.virtualFile = virtualFile;
    }
  }
}
