// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public abstract class PredefinedCodeStyle {
  private final String myName;
  private final Language myLanguage;

  public PredefinedCodeStyle(@NotNull String name, @NotNull Language language) {
    myName = name;
    myLanguage = language;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public Language getLanguage() {
    return myLanguage;
  }

  public abstract void apply(CodeStyleSettings settings);
}
