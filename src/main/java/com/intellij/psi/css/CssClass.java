package com.intellij.psi.css;

import org.jetbrains.annotations.NotNull;

/**
 * A class selector: ".name".
 */
public interface CssClass extends CssSelectorSuffix {
  /**
   * "my-class-name" as "myClassName", the name CSS modules give a class in JavaScript.
   */
  @NotNull
  static String kebabToCamelCase(@NotNull String name) {
    StringBuilder result = new StringBuilder(name.length());
    boolean upper = false;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // A leading '-' is kept, so "-my-class" gives "-myClass"; "a--b" gives "aB" and a trailing
      // '-' is dropped.
      if (c == '-' && i > 0) {
        upper = true;
      }
      else {
        result.append(upper ? Character.toUpperCase(c) : c);
        upper = false;
      }
    }
    return result.toString();
  }
}
