package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ASTFactory;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the comments of a statement that is replaced or removed: the comments attached before it
 * (with no blank line in between), the comments that follow it on its last line and, on request,
 * the comments inside it are collected when the mover is made, and {@link #move} puts them around
 * the elements that take the statement's place.
 */
public class CommentsMover {
  private final List<PsiComment> myBeforeComments = new SmartList<>();
  private final List<PsiComment> myAfterComments = new SmartList<>();
  private final List<PsiComment> myInnerComments = new SmartList<>();

  public CommentsMover(@NotNull PsiElement statement) {
    this(statement, false);
  }

  /**
   * @param withInnerComments whether the comments inside the statement move too (they go before the
   *                          new elements)
   */
  public CommentsMover(@NotNull PsiElement statement, boolean withInnerComments) {
    // Comments are inserted at index 0 to keep source order. The walk stops at code or at
    // whitespace with two or more line breaks, so for "// a\n\n// b\nstmt" only "// b" is kept.
    for (PsiElement prev = statement.getPrevSibling(); prev != null; prev = prev.getPrevSibling()) {
      if (prev instanceof PsiComment) {
        myBeforeComments.add(0, (PsiComment)prev);
      }
      else if (!(prev instanceof PsiWhiteSpace) || countNewLines(prev) > 1) {
        break;
      }
    }
    for (PsiElement next = statement.getNextSibling(); next != null; next = next.getNextSibling()) {
      if (next instanceof PsiComment) {
        myAfterComments.add((PsiComment)next);
      }
      else if (!(next instanceof PsiWhiteSpace) || countNewLines(next) > 0) {
        break;
      }
    }
    if (withInnerComments) {
      myInnerComments.addAll(PsiTreeUtil.findChildrenOfType(statement, PsiComment.class));
    }
  }

  public boolean hasAfterComments() {
    return !myAfterComments.isEmpty();
  }

  /**
   * Puts the leading and inner comments before the first of beforeElements and the trailing comments
   * after the last of afterElements (first and last by position), and removes them from where they
   * were. Comments already in place stay.
   */
  public void move(@NotNull Collection<? extends PsiElement> beforeElements, @NotNull Collection<? extends PsiElement> afterElements) {
    final PsiElement first = findByOffset(beforeElements, true);
    if (first != null && first.isValid()) {
      // A copy is used, so the collected lists stay as they are; leading comments go before inner
      // ones.
      final List<PsiComment> before = new SmartList<>(myBeforeComments);
      before.addAll(myInnerComments);
      for (PsiComment comment : before) {
        // Skips comments already deleted, comments inside the new element, and comments already
        // directly before it.
        if (!comment.isValid() || PsiTreeUtil.isAncestor(first, comment, false) || isAttachedBefore(comment, first)) continue;
        final PsiElement parent = first.getParent();
        // Each copy goes right before first, after the ones added earlier, so the order is kept.
        parent.addBefore(comment.copy(), first);
        parent.addBefore(createNewLine(first), first);
        deleteWithLineBreak(comment);
      }
    }
    final PsiElement last = findByOffset(afterElements, false);
    if (last != null && last.isValid()) {
      PsiElement anchor = last;
      for (PsiComment comment : myAfterComments) {
        // The anchor moves to each copy, so trailing comments stay in order; a comment already
        // right after the anchor is left in place.
        if (!comment.isValid() || PsiTreeUtil.isAncestor(last, comment, false) || comment.getPrevSibling() == anchor) continue;
        final PsiElement parent = last.getParent();
        final PsiElement copy = parent.addAfter(comment.copy(), anchor);
        // A space separates each copy from what precedes it, as in "foo(); // c".
        parent.addBefore(ASTFactory.whitespace(" ").getPsi(), copy);
        anchor = copy;
        comment.delete();
      }
    }
  }

  /**
   * The element a comment documents: the element after it when nothing but single line breaks
   * separate them, or for a comment ending a line, the element it follows on that line.
   */
  @Nullable
  public static PsiElement findAssociatedElementForComment(@NotNull PsiComment comment) {
    final PsiElement prev = comment.getPrevSibling();
    // The comment counts as following an element when it sits right after code, or after line-free
    // whitespace that is not the first child.
    if (prev != null && !(prev instanceof PsiComment) &&
        (!(prev instanceof PsiWhiteSpace) || countNewLines(prev) == 0 && prev.getPrevSibling() != null)) {
      final PsiElement element = prev instanceof PsiWhiteSpace ? prev.getPrevSibling() : prev;
      if (!(element instanceof PsiComment)) return element;
    }
    for (PsiElement next = comment.getNextSibling(); next != null; next = next.getNextSibling()) {
      if (next instanceof PsiWhiteSpace) {
        // A blank line ends the association.
        if (countNewLines(next) > 1) return null;
        continue;
      }
      if (!(next instanceof PsiComment)) return next;
    }
    return null;
  }

  /**
   * A line break to put between elements of the context's tree.
   */
  @NotNull
  public static PsiElement createNewLine(@NotNull PsiElement context) {
    return ASTFactory.whitespace("\n").getPsi();
  }

  private static boolean isAttachedBefore(@NotNull PsiComment comment, @NotNull PsiElement element) {
    for (PsiElement next = comment.getNextSibling(); next != null; next = next.getNextSibling()) {
      if (next == element) return true;
      if (!(next instanceof PsiWhiteSpace) && !(next instanceof PsiComment)) return false;
    }
    return false;
  }

  private static void deleteWithLineBreak(@NotNull PsiComment comment) {
    final PsiElement next = comment.getNextSibling();
    comment.delete();
    // Deletes the following line break only when whitespace also precedes the comment, so the
    // comment's own line does not remain empty. A comment that followed code keeps its break.
    if (next instanceof PsiWhiteSpace && next.isValid() && countNewLines(next) > 0 && next.getPrevSibling() instanceof PsiWhiteSpace) {
      next.delete();
    }
  }

  @Nullable
  private static PsiElement findByOffset(@NotNull Collection<? extends PsiElement> elements, boolean first) {
    // Elements with the same start offset keep the earlier one in iteration order, since the
    // comparisons are strict.
    final Comparator<PsiElement> byOffset = Comparator.comparingInt(e -> e.getTextRange().getStartOffset());
    PsiElement result = null;
    for (PsiElement element : elements) {
      // Invalid elements are skipped; if all are invalid the result is null, and move does nothing
      // on that side.
      if (!element.isValid()) continue;
      if (result == null || (first ? byOffset.compare(element, result) < 0 : byOffset.compare(element, result) > 0)) {
        result = element;
      }
    }
    return result;
  }

  private static int countNewLines(@NotNull PsiElement whiteSpace) {
    final String text = whiteSpace.getText();
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      // Only '\n' is counted, so "\r\n" counts as one break.
      if (text.charAt(i) == '\n') count++;
    }
    return count;
  }
}
