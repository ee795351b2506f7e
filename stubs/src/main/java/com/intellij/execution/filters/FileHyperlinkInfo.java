// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import org.jetbrains.annotations.Nullable;

public interface FileHyperlinkInfo extends HyperlinkInfo {
  @Nullable
  OpenFileDescriptor getDescriptor();
}
