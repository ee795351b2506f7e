// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator;

import com.intellij.dupLocator.resultUI.CodeFragmentType;
import com.intellij.dupLocator.resultUI.CodeNode;
import com.intellij.dupLocator.resultUI.DuplicatesView;
import com.intellij.dupLocator.resultUI.InvalidatedException;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DuplicatesPresentation {
  @NotNull
  DuplicatesProfile getProfile();

  @Nullable
  CodeFragmentType getType(@NotNull CodeNode node) throws InvalidatedException;

  boolean isFixAbilityProvided();

  boolean isFixAvailable(@NotNull CodeNode node);

  @NotNull
  DuplicatesView createView(@NotNull Project project);

  @NotNull
  DuplocatorSettingsEditor createEditor(@NotNull DuplocatorState state);
}
