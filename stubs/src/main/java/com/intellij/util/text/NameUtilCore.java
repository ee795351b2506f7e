// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class NameUtilCore {
  private NameUtilCore() {
  }

  /**
   * The words of an identifier: "parseHTTPRequest2" gives "parse", "HTTP", "Request", "2"; underscores,
   * spaces and other non-alphanumeric characters separate words and are dropped.
   */
  public static String @NotNull [] splitNameIntoWords(@NotNull String name) {
    List<String> words = new ArrayList<>();
    int i = 0;
    while (i < name.length()) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c)) {
        i++;
        continue;
      }
      int start = i;
      if (Character.isDigit(c)) {
        while (i < name.length() && Character.isDigit(name.charAt(i))) i++;
      }
      else if (Character.isUpperCase(c)) {
        i++;
        if (i < name.length() && Character.isUpperCase(name.charAt(i))) {
          // an upper-case run; its last letter starts the next word when a lower-case letter follows
          while (i < name.length() && Character.isUpperCase(name.charAt(i))) i++;
          if (i < name.length() && Character.isLowerCase(name.charAt(i))) i--;
        }
        else {
          while (i < name.length() && Character.isLowerCase(name.charAt(i))) i++;
        }
      }
      else {
        while (i < name.length() && Character.isLetter(name.charAt(i)) && !Character.isUpperCase(name.charAt(i))) i++;
      }
      words.add(name.substring(start, i));
    }
    return words.toArray(new String[0]);
  }
}
