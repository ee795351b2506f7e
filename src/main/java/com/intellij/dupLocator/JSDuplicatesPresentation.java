/*
 * Supplies the JavaScript duplicate finder's result hooks: it looks up the registered JavaScript
 * profile, groups result nodes by their file, offers no automatic fix, and builds the default
 * results view and settings editor.
 */
package com.intellij.dupLocator;

import com.intellij.dupLocator.resultUI.BaseDuplicatesView;
import com.intellij.dupLocator.resultUI.CodeFragmentType;
import com.intellij.dupLocator.resultUI.CodeNode;
import com.intellij.dupLocator.resultUI.DuplicatesView;
import com.intellij.dupLocator.resultUI.FileBasedCodeFragmentType;
import com.intellij.dupLocator.resultUI.InvalidatedException;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDuplicatesPresentation implements DuplicatesPresentation {
  @Override
  @NotNull
  public DuplicatesProfile getProfile() {
    // findExtensionOrFail throws if JSDuplicatesProfile is not registered as a DuplicatesProfile
    // extension.
    return DuplicatesProfile.EP_NAME.findExtensionOrFail(JSDuplicatesProfile.class);
  }

  @Override
  @Nullable
  public CodeFragmentType getType(@NotNull CodeNode node) throws InvalidatedException {
    // The type is keyed by the node's file and project, so fragments are grouped per file.
    return new FileBasedCodeFragmentType(node.getVirtualFile(), node.getProject());
  }

  @Override
  public boolean isFixAbilityProvided() {
    return false;
  }

  @Override
  public boolean isFixAvailable(@NotNull CodeNode node) {
    return false;
  }
  
  @Override
  @NotNull
  public DuplicatesView createView(@NotNull Project project) {
    return new BaseDuplicatesView(project);
  }

  @Override
  @NotNull
  public DuplocatorSettingsEditor createEditor(@NotNull DuplocatorState state) {
    // The cast requires the state to be a DefaultDuplocatorState; any other state type raises
    // ClassCastException.
    return new DefaultDuplicatesSettingsEditor((DefaultDuplocatorState)state);
  }
}
