// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class FindBundle extends DynamicBundle {
  @NonNls private static final String BUNDLE = "messages.FindBundle";
  private static final FindBundle INSTANCE = new FindBundle();

  private FindBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
