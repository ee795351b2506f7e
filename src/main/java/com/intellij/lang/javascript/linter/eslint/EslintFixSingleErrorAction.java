/*
 * Applies the one text fix that a linter reported for a single error, as the intention offered on
 * that error. The constructor captures the error, a smart pointer to its file and the document's
 * modification stamp. isAvailable checks that these still match before invoke runs the replacement
 * inside a write command and then restarts highlighting. applyReplacement handles files whose line
 * separator is not LF by converting the text around the offset-based replacement.
 */
package com.intellij.lang.javascript.linter.eslint;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.LineSeparator;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EslintFixSingleErrorAction extends BaseIntentionAction implements HighPriorityAction {
  @NotNull private final EslintError myError;
  /**
   * Document stamp at the time the error was reported; fix offsets are valid only for exactly that
   * text, so isAvailable requires an equal stamp.
   */
  private final long myModificationStamp;
  private final String myToolName;
  /**
   * Smart pointer still resolves to the file after PSI changes; isAvailable compares it with the
   * file it is given.
   */
  private final SmartPsiElementPointer<PsiFile> myPsiFilePointer;

  public EslintFixSingleErrorAction(@NotNull final PsiFile file,
                                    @NotNull final EslintError error,
                                    String toolName,
                                    long modificationStamp) {
    myPsiFilePointer = SmartPointerManager.getInstance(file.getProject()).createSmartPsiElementPointer(file);
    myError = error;
    myToolName = toolName;
    myModificationStamp = modificationStamp;
  }

  @NotNull
  @Override
  public String getText() {
    return getText(myToolName, myError.getCode());
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return getText(myToolName, null);
  }

  @NotNull
  private static String getText(String toolName, @Nullable String errorCode) {
    // For example, code "semi" gives "'semi'", while a null or empty code, as passed by
    // getFamilyName, gives "current error".
    final String errorMessage = StringUtil.isNotEmpty(errorCode) ? "'" + errorCode + "'" : "current error";
    return JSBundle.message("eslint.fix.problems.text", toolName, errorMessage);
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
    // Errors coded "linebreak-style" never get this action, and neither do errors without fix info
    // or those on any other file.
    return editor != null &&
           editor.getDocument().getModificationStamp() == myModificationStamp &&
           myError.getFixInfo() != null &&
           file == myPsiFilePointer.getElement() &&
           !StringUtil.equals(myError.getCode(), "linebreak-style");

  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    // Checked again because the document may have changed since the action was offered, which
    // would make the offsets point at the wrong text.
    if (!isAvailable(project, editor, file)) {
      return;
    }

    final EslintError.FixInfo fixInfo = myError.getFixInfo();
    if (fixInfo == null) {
      return;
    }

    final Document document = editor.getDocument();
    final String lineSeparator = FileDocumentManager.getInstance().getLineSeparator(file.getViewProvider().getVirtualFile(), project);
    Runnable writeAction = () -> applyReplacement(document, lineSeparator, fixInfo);
    WriteCommandAction.runWriteCommandAction(project, getText(), null, writeAction);

    // Reruns analysis of the file so that markers for the fixed error are recomputed.
    DaemonCodeAnalyzer.getInstance(project).restart(file);
  }

  private static void applyReplacement(@NotNull final Document document, @NotNull final String lineSeparator, @NotNull final EslintError.FixInfo fixInfo) {
    final String linuxLineSeparator = LineSeparator.LF.getSeparatorString();
    // With LF, the document text and the offsets agree, so the range is replaced in place.
    if (linuxLineSeparator.equals(lineSeparator)) {
      document.replaceString(fixInfo.start, fixInfo.end, fixInfo.text);
      return;
    }

    // The document text always uses LF, while the fix offsets refer to the text with the file's own line separator.
    // So convert the text to the file's line separator, apply the replacement and convert the result back to LF.
    final StringBuilder documentLinuxText = new StringBuilder(StringUtil.convertLineSeparators(document.getText(), lineSeparator));
    // For CRLF, "a\nb" becomes "a\r\nb", where offset 3 is 'b' as the linter counted it.
    documentLinuxText.replace(fixInfo.start, fixInfo.end, fixInfo.text);
    // Replaces the whole document text.
    document.setText(StringUtilRt.convertLineSeparators(documentLinuxText.toString(), linuxLineSeparator));
  }
}
