// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.lang.regexp;

import org.jetbrains.annotations.NotNull;

/**
 * The character classes every regular expression dialect knows.
 */
public final class DefaultRegExpPropertiesProvider {
  private static final DefaultRegExpPropertiesProvider INSTANCE = new DefaultRegExpPropertiesProvider();

  /**
   * Only six classes here; the host's list is longer.
   */
  private final String[][] myKnownCharacterClasses = {
    {"d", "digit: [0-9]"},
    {"D", "nondigit: [^0-9]"},
    {"s", "whitespace [ \\t\\n\\x0B\\f\\r]"},
    {"S", "non-whitespace [^\\s]"},
    {"w", "word character [a-zA-Z_0-9]"},
    {"W", "nonword character [^\\w]"},
  };

  private DefaultRegExpPropertiesProvider() {
  }

  @NotNull
  public static DefaultRegExpPropertiesProvider getInstance() {
    return INSTANCE;
  }

  public String @NotNull [][] getKnownCharacterClasses() {
    return myKnownCharacterClasses;
  }
}
