// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.std;

import org.jetbrains.annotations.NotNull;

public class StdArrangementSettingsToken extends ArrangementSettingsToken {
  @NotNull private final StdArrangementTokenType myTokenType;

  public StdArrangementSettingsToken(@NotNull String id, @NotNull String uiName, @NotNull StdArrangementTokenType tokenType) {
    super(id, uiName);
    myTokenType = tokenType;
  }

  @NotNull
  public static StdArrangementSettingsToken token(@NotNull String id, @NotNull String name, @NotNull StdArrangementTokenType type) {
    return new StdArrangementSettingsToken(id, name, type);
  }

  @NotNull
  public StdArrangementTokenType getTokenType() {
    return myTokenType;
  }
}
