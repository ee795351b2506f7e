// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A reparseable type that judges new text by a count of unbalanced tokens (0 means it fits).
 */
public abstract class IErrorCounterReparseableElementType extends IReparseableElementType {
  public IErrorCounterReparseableElementType(@NonNls @NotNull String debugName, Language language) {
    super(debugName, language);
  }

  public abstract int getErrorsCount(CharSequence seq, Language fileLanguage, Project project);
}
