/*
 * PSI file for CSS and its dialects. The language given to the constructor decides the reported
 * file type. The stylesheet is searched for among the top-level children and one level below them.
 */
package com.intellij.psi.css.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.Language;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CSS file (or a file of a CSS dialect).
 */
public class CssFileImpl extends PsiFileBase implements StylesheetFile {
  public CssFileImpl(@NotNull FileViewProvider viewProvider) {
    // With no language given, plain CSS is used.
    this(viewProvider, CSSLanguage.INSTANCE);
  }

  public CssFileImpl(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    super(viewProvider, language);
  }

  @NotNull
  @Override
  public FileType getFileType() {
    // Uses the dialect's associated file type, falling back to the CSS file type when the language
    // has none.
    LanguageFileType fileType = getLanguage().getAssociatedFileType();
    return fileType != null ? fileType : CssFileType.INSTANCE;
  }

  /**
   * The stylesheet under the lazily parsed node of the file.
   */
  @Nullable
  @Override
  public CssStylesheet getStylesheet() {
    // For each top-level child, first the child itself and then its direct children are checked,
    // so the search reaches depth two. The first match wins; null when none is found.
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof CssStylesheet) return (CssStylesheet)child;
      CssStylesheet stylesheet = PsiTreeUtil.getChildOfType(child, CssStylesheet.class);
      if (stylesheet != null) return stylesheet;
    }
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Every visitor, CSS or not, gets visitFile.
    visitor.visitFile(this);
  }

  @Override
  public String toString() {
    // For example "CssFile:main.css".
    return "CssFile:" + getName();
  }
}
