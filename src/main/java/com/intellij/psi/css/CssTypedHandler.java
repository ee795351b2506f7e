/*
 * Hooks typing in stylesheets and in files that support embedded CSS. checkAutoPopup opens member
 * completion after '#', after '-' or '!' inside a CSS block, and after a space that follows '{',
 * ';' or ':'. beforeCharTyped lets the caret step over an existing one-character declaration
 * terminator instead of typing a duplicate. isEditableOffset keeps that step-over out of
 * non-editable fragments of injected documents.
 */
package com.intellij.psi.css;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.css.util.CssPsiUtil;
import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CssTypedHandler extends TypedHandlerDelegate {
  @Override
  @NotNull
  public Result checkAutoPopup(char charTyped, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    if (file instanceof StylesheetFile || CssSupportLoader.isInFileThatSupportsEmbeddedCss(file)) {
      AutoPopupController autoPopupController = AutoPopupController.getInstance(project);
      // In files with embedded CSS, '#' only triggers the popup when the caret element belongs to
      // a stylesheet language.
      if (charTyped == '#' && insideStylesheet(editor, file)) {
        autoPopupController.autoPopupMemberLookup(editor, null);
        return Result.STOP;
      }
      // The popup opens only when the caret element sits inside a CssBlock, so a '-' or '!'
      // outside any rule body is left to the default handling.
      if (charTyped == '-' || charTyped == '!') {
        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        CssBlock block = PsiTreeUtil.getParentOfType(element, CssBlock.class);
        if (block != null) {
          autoPopupController.autoPopupMemberLookup(editor, null);
          return Result.STOP;
        }
      }
      if (charTyped == ' ' && insideStylesheet(editor, file)) {
        int offset = editor.getCaretModel().getOffset();
        // The offset check guards the charAt(offset - 1) read when the caret is at the start of
        // the document.
        if (offset > 0) {
          char prevChar = editor.getDocument().getCharsSequence().charAt(offset - 1);
          // For example, typing a space right after "color:" gives ':' as the previous character
          // and opens completion.
          if ('{' == prevChar || ';' == prevChar || ':' == prevChar) {
            autoPopupController.autoPopupMemberLookup(editor, null);
            return Result.STOP;
          }
        }
      }
    }
    return super.checkAutoPopup(charTyped, project, editor, file);
  }

  /**
   * Plain stylesheet files always count; otherwise the stylesheet language of the element at the
   * caret decides.
   */
  private static boolean insideStylesheet(@NotNull Editor editor, @NotNull PsiFile file) {
    return file instanceof StylesheetFile ||
           CssPsiUtil.getStylesheetLanguage(file.findElementAt(editor.getCaretModel().getOffset())) != null;
  }

  @Override
  public @NotNull Result beforeCharTyped(char charTyped, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, @NotNull FileType fileType) {
    if (file instanceof StylesheetFile || CssSupportLoader.isInFileThatSupportsEmbeddedCss(file)) {
      String terminator = CssPsiUtil.getDeclarationsTerminatorFromContext(file);
      // Only single-character terminators are handled. For example, with terminator ';' and text
      // "color: red|;", typing ';' moves the caret past the existing ';' instead of inserting a
      // second one.
      if (terminator.length() == 1 && charTyped == terminator.charAt(0)) {
        int offset = editor.getCaretModel().getOffset();
        Document document = editor.getDocument();
        // The length check keeps charAt in range when the caret is at the end of the document.
        if (offset < document.getTextLength() &&
            document.getCharsSequence().charAt(offset) == charTyped &&
            isEditableOffset(project, document, offset)) {
          editor.getCaretModel().moveToOffset(offset + 1);
          return Result.STOP;
        }
      }
    }
    return super.beforeCharTyped(charTyped, project, editor, file, fileType);
  }

  /**
   * Only injected documents (DocumentWindow) can have non-editable fragments; for any other
   * document every offset counts as editable.
   */
  private boolean isEditableOffset(Project project, Document document, int offset) {
    if (document instanceof DocumentWindow) {
      List<TextRange> ranges = InjectedLanguageManager.getInstance(project).getNonEditableFragments((DocumentWindow)document);
      for (TextRange range : ranges) {
        if (range.contains(offset)) return false;
      }
    }
    return true;
  }
}
