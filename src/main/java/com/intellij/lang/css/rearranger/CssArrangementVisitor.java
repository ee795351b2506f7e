/*
 * Walks a CSS stylesheet's PSI tree and builds a tree of CssArrangementEntry objects.
 * visitCssStylesheet starts at the ruleset list. Rulesets and media blocks push their entry on
 * myStack while their contents are visited, so createNewEntry attaches each new entry to the entry
 * on top of the stack, or to myTopLevelEntries when the stack is empty. Rulesets and media blocks
 * are visited only if they intersect one of the given ranges, and declarations inside a visited
 * block are always recorded. getTopLevelEntries returns the collected result after a visit.
 */
package com.intellij.lang.css.rearranger;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssMedia;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssRulesetList;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CssArrangementVisitor {

  /**
   * A ruleset or media block that intersects none of these ranges is skipped together with
   * everything inside it, so an empty collection yields no entries.
   */
  private final Collection<TextRange> myRanges;
  private final List<CssArrangementEntry> myTopLevelEntries = new SmartList<>();

  @NotNull
  private final Stack<CssArrangementEntry> myStack = new Stack<>();
  private final boolean mySortByName;

  CssArrangementVisitor(@NotNull Collection<TextRange> ranges, boolean sortByName) {
    myRanges = ranges;
    mySortByName = sortByName;
  }

  public void visitCssStylesheet(@NotNull CssStylesheet stylesheet) {
    visitCssRulesetList(stylesheet.getRulesetList());
  }

  public void visitCssRulesetList(CssRulesetList rulesetList) {
    PsiElement child = rulesetList.getFirstChild();
    while (child != null) {
      if (child instanceof CssRuleset) {
        visitCssRuleset((CssRuleset)child);
      }
      else if (child instanceof CssMedia) {
        visitCssMedia((CssMedia)child);
      }
      child = child.getNextSibling();
    }
  }

  public void visitCssRuleset(@NotNull CssRuleset ruleset) {
    if (!isWithinBounds(ruleset.getTextRange(), myRanges)) {
      return;
    }

    PsiElement child = ruleset.getFirstChild();
    // A null selector makes the entry unnamed, which gives a nested ruleset an offset-based name
    // and leaves a top-level one nameless.
    String selector = child instanceof CssDeclaration ? ((CssDeclaration)child).getName() : null;
    CssArrangementEntry newEntry = createNewEntry(ruleset.getTextRange(), selector);

    myStack.push(newEntry);
    try {
      CssBlock block = ruleset.getBlock();
      if (block != null) {
        visitCssBlock(block);
      }
    }
    finally {
      // Popping in finally keeps the stack balanced, so a failure inside the block cannot leave
      // this entry as parent for later siblings.
      myStack.pop();
    }
  }

  private void visitCssMedia(CssMedia media) {
    if (!isWithinBounds(media.getTextRange(), myRanges)) {
      return;
    }

    CssArrangementEntry newEntry = createNewEntry(media.getTextRange(), null);
    myStack.push(newEntry);

    try {
      // Rulesets met directly under the media element and those inside its block both become
      // children of the media entry.
      PsiElement child = media.getFirstChild();
      while (child != null) {
        if (child instanceof CssRuleset) {
          visitCssRuleset((CssRuleset)child);
        }
        else if (child instanceof CssBlock) {
          visitCssBlock((CssBlock)child);
        }
        child = child.getNextSibling();
      }
    }
    finally {
      myStack.pop();
    }
  }

  public void visitCssBlock(@NotNull CssBlock block) {
    PsiElement child = block.getFirstChild();
    while (child != null) {
      if (child instanceof CssRuleset) {
        visitCssRuleset((CssRuleset)child);
      }
      else if (child instanceof CssMedia) {
        visitCssMedia((CssMedia)child);
      }
      else if (child instanceof CssDeclaration) {
        visitCssDeclaration((CssDeclaration)child);
      }
      child = child.getNextSibling();
    }
  }

  public void visitCssDeclaration(@NotNull CssDeclaration declaration) {
    // Declarations are leaves and push nothing, so they attach to the current ruleset or media
    // entry.
    createNewEntry(getTextRangeForRearrangement(declaration), declaration.getPropertyName());
  }

  // extends the range over a trailing semicolon and comments on the same line
  private static TextRange getTextRangeForRearrangement(@NotNull PsiElement psiElement) {
    int start = psiElement.getTextRange().getStartOffset();
    int end = psiElement.getTextRange().getEndOffset();

    PsiElement curr = psiElement;
    while ((curr = curr.getNextSibling()) != null) {
      if (curr instanceof PsiComment ||
          curr instanceof LeafPsiElement && ((LeafPsiElement) curr).getElementType() == CssElementTypes.CSS_SEMICOLON) {
        end = curr.getTextRange().getEndOffset();
      }
      else if (!(curr instanceof PsiWhiteSpace) || curr.getText().contains("\n")) {
        break;
      }
    }

    return TextRange.create(start, end);
  }

  @NotNull
  private CssArrangementEntry createNewEntry(@NotNull TextRange entryRange, @Nullable String name) {
    // The parent passed to the entry is the same stack top it is added to below, so the entry's
    // parent link and the tree structure match.
    CssArrangementEntry entry = new CssArrangementEntry(name, getCurrent(), entryRange, mySortByName);
    if (getCurrent() == null) {
      myTopLevelEntries.add(entry);
    }
    else {
      getCurrent().addChild(entry);
    }
    return entry;
  }

  @Nullable
  private CssArrangementEntry getCurrent() {
    return myStack.isEmpty() ? null : myStack.peek();
  }

  List<CssArrangementEntry> getTopLevelEntries() {
    return myTopLevelEntries;
  }

  private static boolean isWithinBounds(@NotNull TextRange range, @NotNull Collection<TextRange> ranges) {
    return ContainerUtil.or(ranges, r -> r.intersects(range));
  }

}
