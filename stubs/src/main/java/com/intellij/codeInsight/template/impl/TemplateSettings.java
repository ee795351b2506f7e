// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live templates known by key and group. None are loaded here; the map stays empty.
 */
public class TemplateSettings {
  private static final TemplateSettings ourInstance = new TemplateSettings();
  private final Map<String, TemplateImpl> myTemplates = new ConcurrentHashMap<>();

  @NotNull
  public static TemplateSettings getInstance() {
    return ourInstance;
  }

  @Nullable
  public TemplateImpl getTemplate(@NotNull String key, @NotNull String group) {
    return myTemplates.get(group + "/" + key);
  }
}
