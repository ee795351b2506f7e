/*
 * A PSI file for JavaScript or one of its dialects: the language comes from the view provider or
 * the caller, and the file type falls back to the JavaScript type.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;

/**
 * A file of JavaScript or of one of its dialects; the dialect is the base language of the file.
 */
public class JSFileImpl extends JSFileBaseImpl {
  public JSFileImpl(@NotNull final FileViewProvider viewProvider) {
    super(viewProvider, viewProvider.getBaseLanguage());
  }

  public JSFileImpl(@NotNull final FileViewProvider viewProvider, @NotNull final Language language) {
    super(viewProvider, language);
  }

  @Override
  @NotNull
  public FileType getFileType() {
    // The file type of the virtual file is kept only when it is a LanguageFileType; any other
    // FileType is replaced by JavaScriptFileType.INSTANCE.
    final FileType fileType = getViewProvider().getVirtualFile().getFileType();
    return fileType instanceof LanguageFileType ? fileType : JavaScriptFileType.INSTANCE;
  }

  @Override
  public String toString() {
    // Debug text; for a file named app.js it gives "JSFile:app.js".
    return "JSFile:" + getName();
  }
}
