// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.structureView;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StructureViewBuilder {
  @NotNull
  StructureView createStructureView(@Nullable FileEditor fileEditor, @NotNull Project project);
}
