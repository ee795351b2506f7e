// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.parameterInfo;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Where parameter info is asked for: the file, the caret offset and the editor.
 */
public interface ParameterInfoContext {
  @NotNull
  Project getProject();

  PsiFile getFile();

  int getOffset();

  @NotNull
  Editor getEditor();
}
