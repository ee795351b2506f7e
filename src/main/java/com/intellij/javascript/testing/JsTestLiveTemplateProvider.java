/*
 * Supplies the IDE with one bundled default live-template resource for JavaScript testing and
 * declares no hidden template files.
 */
package com.intellij.javascript.testing;

import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class JsTestLiveTemplateProvider implements DefaultLiveTemplatesProvider {
  @NonNls
  private static final String[] TEMPLATES = {
      "/liveTemplates/javascript_testing"
  };

  @Override
  public String[] getDefaultLiveTemplateFiles() {
    // The shared array itself is returned, not a copy.
    return TEMPLATES;
  }

  @Override
  public @Nullable String[] getHiddenLiveTemplateFiles() {
    return null;
  }
}
