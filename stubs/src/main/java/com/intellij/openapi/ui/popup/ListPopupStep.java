// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ListPopupStep<T> extends PopupStep<T> {
  @NotNull
  List<T> getValues();

  boolean isSelectable(T value);

  @Nullable
  Icon getIconFor(T value);

  @NotNull
  String getTextFor(T value);

  @Nullable
  ListSeparator getSeparatorAbove(T value);

  int getDefaultOptionIndex();
}
