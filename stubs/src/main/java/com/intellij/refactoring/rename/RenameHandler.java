// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.refactoring.RefactoringActionHandler;
import org.jetbrains.annotations.NotNull;

/**
 * Renames what the data context points at, when it is available there.
 */
public interface RenameHandler extends RefactoringActionHandler {
  boolean isAvailableOnDataContext(@NotNull DataContext dataContext);

  default boolean isRenaming(@NotNull DataContext dataContext) {
    return isAvailableOnDataContext(dataContext);
  }
}
