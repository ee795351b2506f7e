// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the manipulator of an element. No manipulators are registered here, so the value range
 * of an element is its whole text.
 */
public final class ElementManipulators {
  private ElementManipulators() {
  }

  @Nullable
  public static <T extends PsiElement> ElementManipulator<T> getManipulator(@NotNull T element) {
    // This stub always gives null. The IDE gives the manipulator registered for the element.
    return null;
  }

  @NotNull
  public static TextRange getValueTextRange(@NotNull PsiElement element) {
    ElementManipulator<PsiElement> manipulator = getManipulator(element);
    return manipulator == null ? new TextRange(0, element.getTextLength()) : manipulator.getRangeInElement(element);
  }

  @NotNull
  public static String getValueText(@NotNull PsiElement element) {
    TextRange range = getValueTextRange(element);
    return range.substring(element.getText());
  }
}
