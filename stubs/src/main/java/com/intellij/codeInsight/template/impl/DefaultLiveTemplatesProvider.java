// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the resource paths of the live template files a plug-in brings.
 */
public interface DefaultLiveTemplatesProvider {
  String[] getDefaultLiveTemplateFiles();

  String @Nullable [] getHiddenLiveTemplateFiles();
}
