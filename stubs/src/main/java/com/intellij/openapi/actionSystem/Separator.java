// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Separator extends AnAction {
  private static final Separator ourInstance = new Separator();

  private final String myText;

  public Separator() {
    this(null);
  }

  public Separator(@Nullable String text) {
    myText = text;
  }

  @NotNull
  public static Separator getInstance() {
    return ourInstance;
  }

  @Nullable
  public String getText() {
    return myText;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
