// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.pom;

import org.jetbrains.annotations.Nullable;

public interface NavigatableWithText extends Navigatable {
  @Nullable
  String getNavigateActionText(boolean focusEditor);
}
