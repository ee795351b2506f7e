// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateManagerImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes templates and starts them in editors.
 */
public abstract class TemplateManager {
  @NotNull
  public static TemplateManager getInstance(@NotNull Project project) {
    // This stub makes a new manager on each call, unlike the host, which returns the project's
    // single service.
    return new TemplateManagerImpl(project);
  }

  @NotNull
  public abstract Template createTemplate(@NotNull String key, @NotNull String group);

  @NotNull
  public abstract Template createTemplate(@NotNull String key, @NotNull String group, @Nullable String text);

  public abstract void startTemplate(@NotNull Editor editor, @NotNull Template template);

  public abstract void startTemplate(@NotNull Editor editor, @Nullable String selectionString, @NotNull Template template);

  public abstract void startTemplate(@NotNull Editor editor, @NotNull Template template, @Nullable TemplateEditingListener listener);
}
