// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LineWrapPositionStrategy {
  int calculateWrapPosition(@NotNull Document document,
                            @Nullable Project project,
                            int startOffset,
                            int endOffset,
                            int maxPreferredOffset,
                            boolean allowToBeyondMaxPreferredOffset,
                            boolean isSoftWrap);
}
