// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the tree layer, from messages/PsiBundle.properties.
 */
public final class PsiBundle {
  private static final String BUNDLE = "messages.PsiBundle";

  private PsiBundle() {
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, @NotNull Object... params) {
    String pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
