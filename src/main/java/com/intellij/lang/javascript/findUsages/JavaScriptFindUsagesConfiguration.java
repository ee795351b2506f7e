package com.intellij.lang.javascript.findUsages;

import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The find usages options of JavaScript elements for a project: one set of options, so what the
 * user chose in the find usages dialog is offered again the next time.
 */
public final class JavaScriptFindUsagesConfiguration {
  /**
   * One options object per project is kept in the project's user data under this key.
   */
  private static final Key<JavaScriptFindUsagesConfiguration> KEY = Key.create("JavaScriptFindUsagesConfiguration");

  @NotNull private final FindUsagesOptions myOptions;

  private JavaScriptFindUsagesConfiguration(@NotNull Project project) {
    myOptions = new FindUsagesOptions(project);
  }

  @NotNull
  public static FindUsagesOptions getFindUsagesOptions(@NotNull Project project, @Nullable DataContext dataContext) {
    // Created on the first call and then reused, so every caller gets the same options object and
    // changes made through it are offered again next time.
    JavaScriptFindUsagesConfiguration configuration = project.getUserData(KEY);
    if (configuration == null) {
      configuration = new JavaScriptFindUsagesConfiguration(project);
      project.putUserData(KEY, configuration);
    }
    return configuration.myOptions;
  }
}
