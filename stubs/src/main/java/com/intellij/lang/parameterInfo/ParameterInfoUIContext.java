// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;

import java.awt.Color;

/**
 * The context of presenting one parameter info item.
 */
public interface ParameterInfoUIContext {
  String setupUIComponentPresentation(String text,
                                      int highlightStartOffset,
                                      int highlightEndOffset,
                                      boolean isDisabled,
                                      boolean strikeout,
                                      boolean isDisabledBeforeHighlight,
                                      Color background);

  boolean isUIComponentEnabled();

  void setUIComponentEnabled(boolean enabled);

  int getCurrentParameterIndex();

  PsiElement getParameterOwner();

  Color getDefaultParameterColor();
}
