/*
 * Lifts a leading comment out of a container's first statement and puts it back as the container's
 * first child, keeping the whitespace around it. The constructor locates the comment once and
 * tracks it through a smart pointer, so later edits to the tree do not lose it. Callers either
 * call moveHeader to cut and reinsert in one step, or call saveStateAndCutHeader before their own
 * edits and restoreHeaderForSavedState afterwards. The cut keeps detached copies of the comment
 * and its whitespace, and restoring inserts those copies at the container's start.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileHeaderKeeper {
  @NotNull
  private final PsiElement myContainer;
  /**
   * Set only by saveStateAndCutHeader; null until then, or when no comment was found.
   */
  @Nullable
   private CutState myCutState;
  /**
   * Null when the constructor found no candidate comment; getElement on it may also yield null
   * later if the comment is gone.
   */
  private final @Nullable SmartPsiElementPointer<PsiComment> mySmartPointToComment;

  private static class CutState {
    private final @Nullable PsiWhiteSpace myBeforeHeader;
    private final @NotNull List<PsiWhiteSpace> myAfterSpaces;
    private final @Nullable PsiComment myHeader;
    /**
     * Built from the comment before it is deleted; restoreHeaderForSavedState hands the reinserted
     * header to it.
     */
    private final @NotNull NewLineEraser myEraser;

    CutState(@Nullable PsiComment header,
             @Nullable PsiWhiteSpace beforeHeader,
             @NotNull List<PsiWhiteSpace> afterSpaces, 
             @NotNull NewLineEraser eraser) {
      myBeforeHeader = beforeHeader;
      myAfterSpaces = afterSpaces;
      myHeader = header;
      myEraser = eraser;
    }
  }

  public FileHeaderKeeper(@NotNull PsiElement container) {
    myContainer = container;
    PsiComment comment = findJSDocForFirstElement();
    mySmartPointToComment = (comment == null) ? null :
                            SmartPointerManager.getInstance(container.getProject()).createSmartPsiElementPointer(comment);
  }

  public void saveStateAndCutHeader() {
    myCutState = cutHeader();
  }

  public boolean canMove() {
    return getComment() != null;
  }

  private @Nullable PsiComment getComment() {
    return (mySmartPointToComment == null) ? null : mySmartPointToComment.getElement();
  }

  public void moveHeader() {
    // Cuts and reinserts immediately, so the comment ends up as the container's first child
    // instead of inside its first statement.
    restoreHeader(cutHeader());
  }

  public void restoreHeaderForSavedState() {
    final CutState cutState = myCutState;
    final PsiElement header = restoreHeader(cutState);
    if (cutState != null && header != null) {
      cutState.myEraser.process(header);
    }
  }

  /**
   * Returns null when there is no live comment. Otherwise the copies are taken before any
   * deletion, since the originals become invalid afterwards.
   */
  public CutState cutHeader() {
    final PsiComment comment = getComment();
    if (comment == null) {
      return null;
    }
    final PsiComment header = ((PsiComment)comment.copy());
    final List<PsiWhiteSpace> afterSpaces = new ArrayList<>();
    final PsiElement before = comment.getPrevSibling();

    final PsiWhiteSpace beforeHeader = (before instanceof PsiWhiteSpace) ? ((PsiWhiteSpace)before.copy()) : null;
    NewLineEraser eraser = new NewLineEraser(comment);

    // The next sibling is read before the delete, because the deleted comment can no longer be
    // navigated.
    PsiElement next = comment.getNextSibling();
    comment.delete();

    // Collects and removes each consecutive whitespace sibling after the comment, keeping them in
    // order; the isValid check stops on a node that a prior delete has already invalidated.
    while (next instanceof PsiWhiteSpace && next.isValid()) {
      afterSpaces.add(((PsiWhiteSpace)next.copy()));
      final PsiElement nextNext = next.getNextSibling();
      next.delete();
      next = nextNext;
    }
    return new CutState(header, beforeHeader, afterSpaces, eraser);
  }

  private @Nullable PsiComment findJSDocForFirstElement() {
    PsiElement firstChild = getFirstNotWhiteSpace(myContainer);
    // A comment directly at the container's start is not a candidate; only a comment that opens
    // the first non-whitespace child counts.
    if (firstChild == null || firstChild instanceof PsiComment) {
      return null;
    }

    PsiElement commentOrNot = getFirstNotWhiteSpace(firstChild);
    return (commentOrNot instanceof PsiComment) ? (PsiComment)commentOrNot : null;
  }

  private static @Nullable PsiElement getFirstNotWhiteSpace(@NotNull PsiElement element) {
    PsiElement firstChild = element.getFirstChild();
    if (firstChild instanceof PsiWhiteSpace) {
      firstChild = JSRefactoringUtil.skipWhitespaces(firstChild, true);
    }
    return firstChild;
  }

  private PsiElement restoreHeader(@Nullable CutState cutState) {
    if (cutState == null || cutState.myHeader == null) {
      return null;
    }

    PsiElement last;
    final PsiElement anchor = getInsertionAnchor();
    if (anchor != null) {
      // Inserts before the current first child, so the header lands at the very start; an empty
      // container takes the plain add branch.
      last = myContainer.addBefore(cutState.myHeader, anchor);
      if (cutState.myBeforeHeader != null) {
        // The saved leading whitespace goes in front of the header, giving the order whitespace,
        // header, trailing spaces.
        myContainer.addBefore(cutState.myBeforeHeader, last);
      }
    } else {
      last = myContainer.add(cutState.myHeader);
    }
    final PsiElement header = last;
    for (PsiWhiteSpace space : cutState.myAfterSpaces) {
      // addAfter returns the inserted node, so each space is chained after the previous one and
      // the original order is kept.
      last = myContainer.addAfter(space, last);
    }
    return header;
  }

  private PsiElement getInsertionAnchor() {
    return myContainer.getFirstChild();
  }
}
