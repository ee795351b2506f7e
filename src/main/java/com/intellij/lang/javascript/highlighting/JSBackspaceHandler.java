/*
 * Extends backspace in JavaScript editors so that deleting an opening bracket or a generic '<'
 * also removes its partner. beforeCharDeleted runs while the character is still in the document
 * and records in two fields where a matching closer sits and whether a '>' may go; charDeleted
 * acts on those fields afterwards, so for each deletion the two calls must come in that order. The
 * closer is found by counting raw bracket characters over the outermost enclosing function or the
 * whole file, not by parsing.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.editorActions.BackspaceHandler;
import com.intellij.codeInsight.editorActions.BackspaceHandlerDelegate;
import com.intellij.codeInsight.editorActions.TypedHandlerUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.editing.JavaScriptTypedHandler;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSBackspaceHandler extends BackspaceHandlerDelegate {
  /**
   * Document offset of the closer to remove, or -1 for none; reset at the start of every
   * beforeCharDeleted so a previous deletion's result never carries over.
   */
  private int myOffsetMatchingBrace;
  private boolean myToDeleteGt;

  @Override
  public void beforeCharDeleted(char c, @NotNull PsiFile file, @NotNull Editor editor) {
    myOffsetMatchingBrace = -1;
    if ((c == '(' || c == '[' || c == '{') && CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET) {
      // The caret sits just after the bracket being deleted, so one less is the bracket's own
      // offset.
      int offset = editor.getCaretModel().getOffset() - 1;
      myOffsetMatchingBrace = findMatch(c, file, editor, offset);
    }
    DialectOptionHolder holder;
    // Set only for JavaScript files whose dialect supports generics and where the '<' follows a
    // class-like identifier or a dot.
    myToDeleteGt = c == '<' &&
      file instanceof JSFile &&
      (holder = DialectDetector.dialectOfElement(file)) != null &&
      holder.hasFeature(JSLanguageFeature.GENERICS) &&
      TypedHandlerUtil.isAfterClassLikeIdentifierOrDot(editor.getCaretModel().getOffset() - 1, editor, JSTokenTypes.DOT, JSTokenTypes.IDENTIFIER, false);
  }

  private static int findMatch(final char lbrace, @NotNull PsiFile file, @NotNull Editor editor, int offset) {
    // An opener that is the last character of the document can have no closer after it.
    if (offset == editor.getDocument().getTextLength() - 1) return -1;

    if (!file.getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) return -1;

    JSElement element = PsiTreeUtil.findElementOfClassAtOffset(file, offset, JSElement.class, false);
    if (element == null) return -1;

    PsiElement wrapper = getTopLevelParent(element);

    // Inside embedded content no matching is attempted and nothing extra is deleted.
    if (wrapper instanceof JSEmbeddedContent) return -1;

    TextRange tr = file.getTextRange();
    if (wrapper != null) tr = wrapper.getTextRange();
    String chars = editor.getDocument().getText();

    char rightBrace = BackspaceHandler.getRightChar(lbrace);
    return countBraces(lbrace, rightBrace, chars, tr, offset);
  }

  /**
   * Returns the first closer after offset only when nothing but whitespace separates it from
   * offset and the brackets in the range balance. For "f()" with offset 1, '(' makes count 1, ')'
   * at 2 is the first non-space after offset so it becomes the index and count drops to 0, giving
   * 2; for "f( x)" the 'x' is seen first, so the result is -1.
   */
  private static int countBraces(char lbrace, char rbrace, String chars, TextRange tr, int offset) {
    int count = 0;
    boolean rbraceFound = false;
    int rbraceIndex = -1;
    int start = tr.getStartOffset();
    int end = Math.min(chars.length(), tr.getEndOffset());

    for (int i = start; i < end; i++) {
      char ich = chars.charAt(i);

      if (lbrace == ich) {
        count++;
      } else if (rbrace == ich) {
        if (count > 0) count--;

        if (i > offset && !rbraceFound && rbraceIndex == -1) {
          rbraceIndex = i;
        }
      } else if (i > offset && !rbraceFound && rbraceIndex == -1) {
        if (ich != ' ' && ich != '\t' && ich != '\n' && ich != '\r' && ich != '\f') {
          rbraceFound = true;
        }     
      }
    }

    // A nonzero count means some opener in the range is unmatched, so the closer found may belong
    // to another opener and nothing is deleted.
    return count == 0 ? rbraceIndex : -1;
  }

  /**
   * Returns the first embedded-content node above the element, or, on reaching a function,
   * whatever the search finds above it, falling back to that function; so the outermost function
   * wins unless embedded content encloses it, and null means the file itself bounds the search.
   */
  private static PsiElement getTopLevelParent(@NotNull PsiElement element) {
    PsiElement current = element;

    while (current != null && !(current instanceof PsiFile)) {
      if (JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS.contains(current.getNode().getElementType())) {
        return current;
      } else if (current instanceof JSFunction) {
        if (current.getParent() == null) {
          return current;
        }
        else {
          PsiElement next = getTopLevelParent(current.getParent());
          if (next == null) return current;
          return next;
        }
      }

      current = current.getParent();
    }

    return null;
  }

  @Override
  public boolean charDeleted(char c, @NotNull PsiFile file, @NotNull Editor editor) {
    if (myOffsetMatchingBrace >= 0) {
      // Removing the opener shifted all later text left by one, so the recorded closer now sits at
      // one less than the stored offset.
      editor.getDocument().deleteString(myOffsetMatchingBrace - 1, myOffsetMatchingBrace);
      return true;
    }
    if (c == '<' && myToDeleteGt) {
      int offset = editor.getCaretModel().getOffset();
      CharSequence chars = editor.getDocument().getCharsSequence();
      // The caret is at the end of the document, so there is no following character to inspect.
      if (editor.getDocument().getTextLength() <= offset) return false;
      char c1 = chars.charAt(offset);
      if (c1 != '>') return true;
      TypedHandlerUtil
        .handleGenericLTDeletion(editor, offset, JSTokenTypes.LT, JSTokenTypes.GT, JavaScriptTypedHandler.INVALID_INSIDE_REFERENCE);
      return true;
    }
    return false;
  }
}
