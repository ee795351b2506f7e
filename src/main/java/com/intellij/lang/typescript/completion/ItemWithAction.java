/*
 * Holds a completion item string with an optional runnable and an optional PSI element. All three
 * public fields are mutable and set only by the constructor.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ItemWithAction {
  @NotNull
  public String item;
  @Nullable
  public Runnable importAction;
  @Nullable
  public PsiElement element;

  public ItemWithAction(@NotNull String item, @Nullable Runnable importAction, @Nullable PsiElement element) {
    this.item = item;
    this.importAction = importAction;
    this.element = element;
  }
}
