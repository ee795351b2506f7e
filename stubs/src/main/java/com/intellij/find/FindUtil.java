// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class FindUtil {
  private FindUtil() {
  }

  /**
   * Makes the project's find-in-file model search what the given model searches.
   */
  public static void updateFindInFileModel(@NotNull Project project, @NotNull FindModel with, boolean saveFindString) {
    FindModel model = FindManager.getInstance(project).getFindInFileModel();
    model.setCaseSensitive(with.isCaseSensitive());
    model.setRegularExpressions(with.isRegularExpressions());
    model.setMultiline(with.isMultiline());
    if (saveFindString) model.setStringToFind(with.getStringToFind());
  }
}
