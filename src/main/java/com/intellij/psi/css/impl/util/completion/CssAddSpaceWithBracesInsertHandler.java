package com.intellij.psi.css.impl.util.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.psi.css.util.CssEditorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * After an at-keyword that takes a prelude and a block (@media, @keyframes...), adds a space for the
 * prelude and, unless a block follows already, the braces of the block; the caret stays at the
 * prelude. Indent-based dialects get no braces.
 */
public class CssAddSpaceWithBracesInsertHandler implements InsertHandler<LookupElement> {
  private final boolean myIndentBased;

  public CssAddSpaceWithBracesInsertHandler(boolean indentBased) {
    myIndentBased = indentBased;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    Editor editor = context.getEditor();
    // Only the separating space is added, since these dialects mark blocks by indentation.
    if (myIndentBased) {
      EditorModificationUtil.insertStringAtCaret(editor, " ");
      return;
    }
    // Spaces are skipped, so "@media   {" counts as already having its block.
    int offset = CssEditorUtil.skipWhiteSpaces(editor, editor.getCaretModel().getOffset());
    CharSequence text = editor.getDocument().getCharsSequence();
    // The bounds check covers a keyword at the very end of the document.
    if (offset < text.length() && text.charAt(offset) == '{') {
      EditorModificationUtil.insertStringAtCaret(editor, " ");
    }
    else {
      // The caret moves 1 past the insertion point, between the two spaces: "@media |  {" followed
      // by "}" on the next line.
      EditorModificationUtil.insertStringAtCaret(editor, "  {\n}", false, 1);
    }
  }
}
