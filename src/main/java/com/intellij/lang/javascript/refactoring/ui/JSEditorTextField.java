package com.intellij.lang.javascript.refactoring.ui;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.EditorTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A one-line editor for a piece of JavaScript (a type, a default value) kept in a code fragment's
 * document, highlighted as the fragment's language.
 */
public class JSEditorTextField extends EditorTextField {
  public JSEditorTextField(@NotNull Project project, @NotNull Document document) {
    // The file type comes from the document's PSI file, so a TypeScript fragment is highlighted as
    // TypeScript.
    super(document, project, getFileType(project, document));
  }

  @NotNull
  private static FileType getFileType(@NotNull Project project, @Nullable Document document) {
    PsiFile file = document != null ? PsiDocumentManager.getInstance(project).getPsiFile(document) : null;
    // A document with no PSI file behind it is highlighted as plain JavaScript.
    return file != null ? file.getFileType() : JavaScriptFileType.INSTANCE;
  }
}
