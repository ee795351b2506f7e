// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingListener;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts templates; each is finished as soon as it is put in (see {@link TemplateState}).
 */
public class TemplateManagerImpl extends TemplateManager {
  private final Project myProject;

  public TemplateManagerImpl(@NotNull Project project) {
    myProject = project;
  }

  /**
   * The template being edited in the editor; templates finish at once here, so there is none.
   */
  @Nullable
  public static TemplateState getTemplateState(@NotNull Editor editor) {
    return null;
  }

  @Override
  @NotNull
  public Template createTemplate(@NotNull String key, @NotNull String group) {
    return new TemplateImpl(key, "", group);
  }

  @Override
  @NotNull
  public Template createTemplate(@NotNull String key, @NotNull String group, @Nullable String text) {
    return new TemplateImpl(key, text, group);
  }

  @Override
  public void startTemplate(@NotNull Editor editor, @NotNull Template template) {
    startTemplate(editor, null, template, null);
  }

  @Override
  public void startTemplate(@NotNull Editor editor, @Nullable String selectionString, @NotNull Template template) {
    startTemplate(editor, selectionString, template, null);
  }

  @Override
  public void startTemplate(@NotNull Editor editor, @NotNull Template template, @Nullable TemplateEditingListener listener) {
    startTemplate(editor, null, template, listener);
  }

  private void startTemplate(@NotNull Editor editor,
                             @Nullable String selectionString,
                             @NotNull Template template,
                             @Nullable TemplateEditingListener listener) {
    // Other Template kinds are skipped without notice here; the IDE casts every template to
    // TemplateImpl.
    if (!(template instanceof TemplateImpl)) {
      return;
    }
    TemplateState state = new TemplateState(myProject, editor);
    if (listener != null) {
      state.addTemplateStateListener(listener);
    }
    state.start((TemplateImpl)template, selectionString);
  }
}
