// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public final class RefactoringBundle extends DynamicBundle {
  @NonNls private static final String BUNDLE = "messages.RefactoringBundle";
  private static final RefactoringBundle INSTANCE = new RefactoringBundle();

  private RefactoringBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }

  /**
   * "Cannot perform refactoring." followed by the reason on its own line.
   */
  @NotNull
  public static String getCannotRefactorMessage(@Nullable String message) {
    return message("cannot.perform.refactoring") + (message == null ? "" : "\n" + message);
  }
}
