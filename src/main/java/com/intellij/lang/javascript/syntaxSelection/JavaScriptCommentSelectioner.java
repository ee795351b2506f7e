/*
 * Extends selection between JavaScript doc comments and the declarations they document. From a
 * named element or var statement, it selects the declaration without its doc comment. From a
 * comment that directly precedes such a declaration, it adds a range covering both. Both ranges
 * are widened to whole lines.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.codeInsight.editorActions.wordSelection.AbstractWordSelectioner;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptCommentSelectioner extends AbstractWordSelectioner {
  @Override
  public boolean canSelect(@NotNull final PsiElement e) {
    return (e instanceof PsiComment && e.getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) ||
           e instanceof JSNamedElement ||
           e instanceof JSVarStatement;
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    if (e instanceof JSNamedElement || e instanceof JSVarStatement) {
      PsiComment comment = JSDocumentationUtils.findDocComment(e);
      // The comment must be associated with exactly this element; otherwise no range is offered.
      if (comment != null && JSDocumentationUtils.findAssociatedElement(comment) == e) {
        ASTNode child = comment.getNextSibling().getNode();
        // One whitespace node after the comment is skipped, so the range starts at the first node
        // following it.
        if (child.getElementType() == JSTokenTypes.WHITE_SPACE) child = child.getTreeNext();
        return ExtendWordSelectionHandlerBase.expandToWholeLine(editorText, new TextRange(child.getTextRange().getStartOffset(), e.getTextRange().getEndOffset()));
      }
      return Collections.emptyList();
    }

    List<TextRange> ranges = super.select(e, editorText, cursorOffset, editor);

    if (e instanceof PsiComment) {
      PsiElement next = PsiTreeUtil.nextLeaf(e);
      if (next instanceof PsiWhiteSpace) {
        // For a whitespace leaf the next sibling is taken, which can be a whole declaration rather
        // than a leaf.
        next = next.getNextSibling();
      }
      // At least one base range is needed. The first range's start becomes the start of the
      // combined range, which ends at the declaration's end.
      if ((next instanceof JSNamedElement || next instanceof JSVarStatement) && ranges.size() > 0) {
        ranges.addAll(ExtendWordSelectionHandlerBase.expandToWholeLine(editorText, new TextRange(ranges.get(0).getStartOffset(), next.getTextRange().getEndOffset())));
      }
    }

    return ranges;
  }
}
