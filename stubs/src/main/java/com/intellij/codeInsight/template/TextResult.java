// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A text value.
 */
public class TextResult implements Result {
  private final String myText;

  public TextResult(@NotNull String text) {
    myText = text;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @Override
  public boolean equalsToText(@NotNull String text, @NotNull PsiElement context) {
    return text.equals(myText);
  }

  @Override
  public String toString() {
    return myText;
  }
}
