// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of XML parsing and highlighting errors.
 */
public final class XmlErrorMessages extends DynamicBundle {
  private static final String BUNDLE = "messages.XmlErrorMessages";
  private static final XmlErrorMessages INSTANCE = new XmlErrorMessages();

  private XmlErrorMessages() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
