package com.intellij.lang.javascript.psi.manipulators;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.AbstractElementManipulator;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes a part of the text of an element by building the element anew from the changed text.
 */
public abstract class JSAbstractElementManipulator<T extends PsiElement> extends AbstractElementManipulator<T> {
  @Override
  public T handleContentChange(@NotNull T element, @NotNull TextRange range, String newContent) throws IncorrectOperationException {
    // The range is relative to the element's own text. For example, replacing 1 to 4 of 'abc' with
    // xy gives 'xy'.
    final String newText = range.replace(element.getText(), newContent);
    final T newElement = createTree(newText, element);
    // When the new text does not build such an element, nothing is replaced and null is returned.
    if (newElement == null) return null;
    //noinspection unchecked
    return (T)element.replace(newElement);
  }

  /**
   * Builds an element of the kind of the context from the text, in the same language.
   */
  @Nullable
  protected abstract T createTree(String newText, T context);
}
