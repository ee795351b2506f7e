// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateState;
import org.jetbrains.annotations.NotNull;

/**
 * Told about the progress of a template being edited.
 */
public interface TemplateEditingListener {
  void beforeTemplateFinished(@NotNull TemplateState state, Template template);

  void templateFinished(@NotNull Template template, boolean brokenOff);

  void templateCancelled(Template template);
}
