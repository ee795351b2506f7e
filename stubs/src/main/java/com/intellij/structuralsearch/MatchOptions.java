// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch;

import com.intellij.lang.Language;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of one structural search: the pattern's language dialect among them.
 */
public class MatchOptions {
  private Language myDialect;

  @Nullable
  public Language getDialect() {
    return myDialect;
  }

  public void setDialect(@Nullable Language dialect) {
    myDialect = dialect;
  }
}
