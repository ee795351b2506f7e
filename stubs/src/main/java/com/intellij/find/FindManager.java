// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps the find settings of a project.
 */
public class FindManager {
  private static final Key<FindManager> KEY = Key.create("FindManager");

  private final FindModel myFindInFileModel = new FindModel();

  @NotNull
  public static FindManager getInstance(@NotNull Project project) {
    FindManager manager = project.getUserData(KEY);
    if (manager == null) {
      manager = new FindManager();
      project.putUserData(KEY, manager);
    }
    return manager;
  }

  @NotNull
  public FindModel getFindInFileModel() {
    return myFindInFileModel;
  }
}
