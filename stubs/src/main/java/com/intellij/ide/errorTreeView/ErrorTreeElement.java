// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.errorTreeView;

import org.jetbrains.annotations.NotNull;

public abstract class ErrorTreeElement {
  private final ErrorTreeElementKind myKind;

  protected ErrorTreeElement(@NotNull ErrorTreeElementKind kind) {
    myKind = kind;
  }

  @NotNull
  public ErrorTreeElementKind getKind() {
    return myKind;
  }

  public abstract String[] getText();
}
