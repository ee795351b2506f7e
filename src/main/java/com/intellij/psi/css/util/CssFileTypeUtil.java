/*
 * Gathers the file name extensions of every file type reported by a registered
 * CssSupportedFileTypesProvider extension. For each type it asks FileTypeManager for its
 * associations and adds them to one list, which is returned as an array. Duplicate extensions are
 * not removed.
 */
package com.intellij.psi.css.util;

import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.psi.css.index.CssSupportedFileTypesProvider;
import com.intellij.util.ArrayUtilRt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CssFileTypeUtil {

  @NotNull
  public static String[] getAllCssExtensions() {
    Collection<String> result = new ArrayList<>();

    for (CssSupportedFileTypesProvider p : CssSupportedFileTypesProvider.EP_NAME.getExtensions()) {
      addFileTypeExtensionsToCollection(result, p.getSupportedFileType());
    }

    return ArrayUtilRt.toStringArray(result);
  }

  private static void addFileTypeExtensionsToCollection(@NotNull Collection<? super String> extensions,
                                                        @NotNull FileType fileType) {
    List<FileNameMatcher> matchers = FileTypeManager.getInstance().getAssociations(fileType);
    for (FileNameMatcher fileNameMatcher : matchers) {
      // Only extension matchers contribute; wildcard or exact-name associations are ignored.
      if (fileNameMatcher instanceof ExtensionFileNameMatcher) {
        extensions.add(((ExtensionFileNameMatcher)fileNameMatcher).getExtension());
      }
    }
  }
}
