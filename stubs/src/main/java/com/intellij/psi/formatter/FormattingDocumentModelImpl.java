// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter;

import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers line, offset and text lookups from the file's document, or from a new one over its text;
 * unlike the IDE's, this createOn never reports an uncommitted or mismatched document.
 */
public class FormattingDocumentModelImpl implements FormattingDocumentModel {
  private final Document myDocument;
  private final PsiFile myFile;

  public FormattingDocumentModelImpl(@NotNull Document document, @Nullable PsiFile file) {
    myDocument = document;
    myFile = file;
  }

  @NotNull
  public static FormattingDocumentModelImpl createOn(@NotNull PsiFile file) {
    Document document = getDocumentToBeUsedFor(file);
    return new FormattingDocumentModelImpl(document != null ? document : new DocumentImpl(file.getText()), file);
  }

  @Nullable
  public static Document getDocumentToBeUsedFor(@NotNull PsiFile file) {
    return PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
  }

  /**
   * The document can stand for the file's text when it is as new as the file.
   */
  public static boolean canUseDocumentModel(@NotNull Document document, @NotNull PsiFile file) {
    return !PsiDocumentManager.getInstance(file.getProject()).isUncommited(document) && document.getTextLength() == file.getTextLength();
  }

  @Override
  public int getLineNumber(int offset) {
    return myDocument.getLineNumber(offset);
  }

  @Override
  public int getLineStartOffset(int line) {
    return myDocument.getLineStartOffset(line);
  }

  @NotNull
  @Override
  public CharSequence getText(@NotNull TextRange textRange) {
    return textRange.subSequence(myDocument.getCharsSequence());
  }

  @Override
  public int getTextLength() {
    return myDocument.getTextLength();
  }

  @NotNull
  @Override
  public Document getDocument() {
    return myDocument;
  }

  @Nullable
  public PsiFile getFile() {
    return myFile;
  }
}
