// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateState;
import org.jetbrains.annotations.NotNull;

/**
 * A template listener that ignores everything it is told, for subclasses to pick what they need.
 */
public abstract class TemplateEditingAdapter implements TemplateEditingListener {
  @Override
  public void beforeTemplateFinished(@NotNull TemplateState state, Template template) {
  }

  @Override
  public void templateFinished(@NotNull Template template, boolean brokenOff) {
  }

  @Override
  public void templateCancelled(Template template) {
  }
}
