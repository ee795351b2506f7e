// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of code insight features.
 */
public final class CodeInsightBundle extends DynamicBundle {
  private static final String BUNDLE = "messages.CodeInsightBundle";
  private static final CodeInsightBundle INSTANCE = new CodeInsightBundle();

  private CodeInsightBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
