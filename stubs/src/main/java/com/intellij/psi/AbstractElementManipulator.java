// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/**
 * A manipulator whose whole-value change goes through the range change.
 */
public abstract class AbstractElementManipulator<T extends PsiElement> implements ElementManipulator<T> {
  @Override
  public T handleContentChange(@NotNull T element, String newContent) throws IncorrectOperationException {
    return handleContentChange(element, getRangeInElement(element), newContent);
  }

  @Override
  @NotNull
  public TextRange getRangeInElement(@NotNull T element) {
    return new TextRange(0, element.getTextLength());
  }
}
