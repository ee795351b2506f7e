// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private String myTitle;
  private List<T> myValues = Collections.emptyList();

  public BaseListPopupStep() {
  }

  public BaseListPopupStep(@Nullable String title, @NotNull List<? extends T> values) {
    init(title, values);
  }

  @SafeVarargs
  public BaseListPopupStep(@Nullable String title, T @NotNull ... values) {
    this(title, Arrays.asList(values));
  }

  protected final void init(@Nullable String title, @NotNull List<? extends T> values) {
    myTitle = title;
    myValues = new ArrayList<>(values);
  }

  @Nullable
  @Override
  public final String getTitle() {
    return myTitle;
  }

  @NotNull
  @Override
  public List<T> getValues() {
    return myValues;
  }

  @Nullable
  @Override
  public PopupStep onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  @Override
  public boolean hasSubstep(T selectedValue) {
    return false;
  }

  @Override
  public void canceled() {
  }

  @Override
  public boolean isSelectable(T value) {
    return true;
  }

  @Nullable
  @Override
  public Icon getIconFor(T value) {
    return null;
  }

  @NotNull
  @Override
  public String getTextFor(T value) {
    return value.toString();
  }

  @Nullable
  @Override
  public ListSeparator getSeparatorAbove(T value) {
    return null;
  }

  @Override
  public int getDefaultOptionIndex() {
    return -1;
  }
}
