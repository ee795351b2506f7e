// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

/**
 * Matches names that start with the prefix, or whose words start with the parts of the prefix:
 * "gEB" and "getEB" match "getElementById". The first character must match the name's first one.
 */
public class CamelHumpMatcher extends PrefixMatcher {
  private final boolean myCaseSensitive;

  public CamelHumpMatcher(@NotNull String prefix) {
    this(prefix, true);
  }

  public CamelHumpMatcher(@NotNull String prefix, boolean caseSensitive) {
    super(prefix);
    myCaseSensitive = caseSensitive;
  }

  @Override
  public boolean prefixMatches(@NotNull String name) {
    if (myPrefix.isEmpty()) {
      return true;
    }
    if (name.regionMatches(!myCaseSensitive, 0, myPrefix, 0, myPrefix.length())) {
      return true;
    }
    return !name.isEmpty() && same(myPrefix.charAt(0), name.charAt(0)) && matchHumps(1, name, 1);
  }

  /**
   * The rest of the prefix from prefixIndex either goes on in the current word of the name or starts at a later word.
   */
  private boolean matchHumps(int prefixIndex, @NotNull String name, int nameIndex) {
    if (prefixIndex == myPrefix.length()) {
      return true;
    }
    char c = myPrefix.charAt(prefixIndex);
    if (nameIndex < name.length() && sameInWord(c, name.charAt(nameIndex)) && matchHumps(prefixIndex + 1, name, nameIndex + 1)) {
      return true;
    }
    for (int i = nameIndex + 1; i < name.length(); i++) {
      if (isWordStart(name, i) && same(c, name.charAt(i)) && matchHumps(prefixIndex + 1, name, i + 1)) {
        return true;
      }
    }
    return false;
  }

  private boolean same(char prefixChar, char nameChar) {
    return prefixChar == nameChar || !myCaseSensitive && Character.toLowerCase(prefixChar) == Character.toLowerCase(nameChar);
  }

  /**
   * Inside a word an upper-case prefix letter only matches the same letter, since it asks for a new word.
   */
  private boolean sameInWord(char prefixChar, char nameChar) {
    return Character.isUpperCase(prefixChar) ? prefixChar == nameChar : same(prefixChar, nameChar) || prefixChar == Character.toLowerCase(nameChar);
  }

  private static boolean isWordStart(@NotNull String name, int i) {
    char c = name.charAt(i);
    char prev = name.charAt(i - 1);
    if (!Character.isLetterOrDigit(prev)) {
      return Character.isLetterOrDigit(c);
    }
    if (Character.isUpperCase(c)) {
      return !Character.isUpperCase(prev) || i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
    }
    return Character.isDigit(c) != Character.isDigit(prev);
  }

  @Override
  @NotNull
  public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
    return prefix.equals(myPrefix) ? this : new CamelHumpMatcher(prefix, myCaseSensitive);
  }
}
