/*
 * Decides which elements a surround action acts on. The selection is first trimmed of spaces, tabs
 * and newlines, then findElements looks for elements that fill the trimmed range exactly. The base
 * class accepts one expression. Properties accepts a run of sibling properties of one object
 * literal and offers only the object-literal surrounder. Because the descriptor is not exclusive,
 * other descriptors can offer their actions for the same selection.
 */
package com.intellij.lang.javascript.surroundWith;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.surroundWith.SurroundDescriptor;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.text.CharArrayUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Offers the expression surrounders for the expression that the selection covers exactly; {@link Properties}
 * offers the object-literal surrounder, the only one that takes them, for the properties of one object literal.
 */
public class JSExpressionSurroundDescriptor implements SurroundDescriptor {
  /**
   * Parenthesise first, then wrap in an object literal.
   */
  private static final Surrounder[] SURROUNDERS = {new JSWithParenthesesSurrounder(), new JSWithObjectLiteralSurrounder()};

  @NotNull
  public PsiElement[] getElementsToSurround(PsiFile file, int startOffset, int endOffset) {
    final String text = file.getText();
    // For example, with "  foo  " selected from offset 10 to 17 and foo at 12 to 15, the start
    // moves from 10 to 12.
    startOffset = CharArrayUtil.shiftForward(text, startOffset, " \t\n");
    // Scans back from the last selected character, 16, to 14, then adds one to get the exclusive
    // end 15.
    endOffset = CharArrayUtil.shiftBackward(text, endOffset - 1, " \t\n") + 1;
    // A selection made only of white space is left with nothing to surround.
    if (startOffset >= endOffset) return PsiElement.EMPTY_ARRAY;

    return findElements(file, startOffset, endOffset);
  }

  @NotNull
  protected PsiElement[] findElements(PsiFile file, int startOffset, int endOffset) {
    final JSExpression expression = PsiTreeUtil.findElementOfClassAtRange(file, startOffset, endOffset, JSExpression.class);
    // The lookup fixes only the start, so an expression that runs past the selection's end is
    // rejected.
    return expression != null && expression.getTextRange().getEndOffset() == endOffset ? new PsiElement[]{expression} : PsiElement.EMPTY_ARRAY;
  }

  @NotNull
  public Surrounder[] getSurrounders() {
    return SURROUNDERS;
  }

  public boolean isExclusive() {
    return false;
  }

  public static class Properties extends JSExpressionSurroundDescriptor {
    /**
     * Parentheses do not apply to properties, so only the object literal wrap is offered.
     */
    private static final Surrounder[] PROPERTY_SURROUNDERS = {new JSWithObjectLiteralSurrounder()};

    @NotNull
    @Override
    protected PsiElement[] findElements(PsiFile file, int startOffset, int endOffset) {
      final JSProperty first = PsiTreeUtil.findElementOfClassAtRange(file, startOffset, endOffset, JSProperty.class);
      // A property found outside an object literal is rejected.
      if (first == null || !(first.getParent() instanceof JSObjectLiteralExpression)) return PsiElement.EMPTY_ARRAY;
      // The properties up to the end of the range, with the commas, white space and comments between them.
      final List<PsiElement> properties = new ArrayList<>();
      // Walking stops at the first sibling that ends past the selection. For example, with `{a: 1,
      // b: 2}` and "a: 1, b" selected, `b: 2` ends too late and the result is empty.
      for (PsiElement e = first; e != null && e.getTextRange().getEndOffset() <= endOffset; e = e.getNextSibling()) {
        if (e instanceof JSProperty) {
          properties.add(e);
        }
        else if (!(e instanceof PsiWhiteSpace || e instanceof PsiComment || e.getNode().getElementType() == JSTokenTypes.COMMA)) {
          // Any other token ends the run of properties.
          break;
        }
        // The result holds only the properties, not the commas. Selecting "a: 1, b: 2" gives both
        // properties.
        if (e.getTextRange().getEndOffset() == endOffset) return properties.toArray(PsiElement.EMPTY_ARRAY);
      }
      // No sibling ended exactly at the selection's end, so the selection splits an element.
      return PsiElement.EMPTY_ARRAY;
    }

    @NotNull
    @Override
    public Surrounder[] getSurrounders() {
      return PROPERTY_SURROUNDERS;
    }
  }
}
