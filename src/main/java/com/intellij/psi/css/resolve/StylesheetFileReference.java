package com.intellij.psi.css.resolve;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

import org.jetbrains.annotations.NotNull;

/**
 * A segment of a path written in a stylesheet (in @import or url()).
 */
public class StylesheetFileReference extends FileReference {
  /**
   * range is the segment's range within the element, index its position among the path's segments,
   * and text the segment itself.
   */
  public StylesheetFileReference(@NotNull FileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
    super(fileReferenceSet, range, index, text);
  }

  /**
   * The segments of one path; an @import path prefers stylesheets.
   */
  public static class Set extends FileReferenceSet {
    public Set(@NotNull String path, @NotNull PsiElement element, int startInElement, boolean stylesheetsOnly) {
      // With stylesheetsOnly, CSS is the only suitable file type. Null leaves every file type
      // suitable, so url() paths can point at any file.
      super(path, element, startInElement, null, true, true, stylesheetsOnly ? new CssFileType[]{CssFileType.INSTANCE} : null);
    }

    @Override
    public FileReference createFileReference(TextRange range, int index, String text) {
      // Every segment of the set is built as a StylesheetFileReference, so all segments share this
      // type.
      return new StylesheetFileReference(this, range, index, text);
    }
  }
}
