// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.Nullable;

public interface PopupStep<T> {
  PopupStep FINAL_CHOICE = null;

  @Nullable
  String getTitle();

  @Nullable
  PopupStep onChosen(T selectedValue, boolean finalChoice);

  boolean hasSubstep(T selectedValue);

  void canceled();
}
