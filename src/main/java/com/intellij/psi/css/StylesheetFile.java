package com.intellij.psi.css;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

/**
 * A file written in CSS or one of its dialects.
 */
public interface StylesheetFile extends PsiFile {
  /**
   * The stylesheet at the root of the file; null only while the file has no tree.
   */
  @Nullable
  CssStylesheet getStylesheet();
}
