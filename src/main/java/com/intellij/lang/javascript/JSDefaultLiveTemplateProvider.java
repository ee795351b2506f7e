/*
 * Points the live-template system at the bundled JavaScript template sets: five resource paths
 * covering iterations, import/export, console, general JavaScript and React templates.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;

import org.jetbrains.annotations.NonNls;

public class JSDefaultLiveTemplateProvider implements DefaultLiveTemplatesProvider {
  @NonNls private static final String[] DEFAULT_TEMPLATES =
    new String[]{"/liveTemplates/javascript_iterations", "/liveTemplates/javascript_importexport", "/liveTemplates/javascript_console", "/liveTemplates/javascript", "/liveTemplates/react"};

  @Override
  public String[] getDefaultLiveTemplateFiles() {
    return DEFAULT_TEMPLATES;
  }

  @Override
  public String[] getHiddenLiveTemplateFiles() {
    // No template files are declared hidden.
    return null;
  }
}
