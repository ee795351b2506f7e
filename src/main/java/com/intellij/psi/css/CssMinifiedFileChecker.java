/*
 * Decides whether a CSS-family file is minified and caches the answer on the PSI file until that
 * file changes. The language is taken from the file-name extension, not from the PSI file. The
 * checks run in order: the ".min." and ".dev." name markers first, then a rejection of
 * indent-based dialects. Only after those checks is the file text loaded and handed to
 * MinifiedFilesUtil with the dialect's parser definition.
 */
package com.intellij.psi.css;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.lang.css.CssLanguageProperties;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssMinifiedFileChecker {
  /**
   * Braces, semicolons and colons. The same set is passed as both token-set arguments of
   * MinifiedFilesUtil.isMinified.
   */
  private static final TokenSet NO_WS_REQUIRE_AFTER_TOKEN_SET =
    TokenSet.create(CssElementTypes.CSS_LBRACE, CssElementTypes.CSS_RBRACE, CssElementTypes.CSS_SEMICOLON, CssElementTypes.CSS_COLON);

  public static boolean isMinifiedFile(@NotNull PsiFile psiFile) {
    return CachedValuesManager.getCachedValue(psiFile, () -> CachedValueProvider.Result
      .create(isMinifiedFileStatic(psiFile), psiFile));
  }

  private static boolean isMinifiedFileStatic(@NotNull PsiFile psiFile) {
    VirtualFile file = psiFile.getVirtualFile();
    if (file == null) return false;
    Language language = suggestLanguageByFileName(file.getName());
    // Files whose extension maps to no language, or to one that is not CSS or derived from it, are
    // never reported as minified.
    if (language == null || !language.isKindOf(
      CSSLanguage.INSTANCE)) return false;
    // Name markers decide before any content is read. "a.min.css" is minified and "a.dev.css" is
    // not. Since ".min." is tested first, "a.min.dev.css" counts as minified.
    if (file.getName().contains(".min.")) {
      return true;
    }
    if (file.getName().contains(".dev.")) {
      return false;
    }

    // Indent-based dialects are always treated as not minified, so their text is never loaded.
    boolean indentBased = language instanceof CssLanguageProperties && ((CssLanguageProperties)language).isIndentBased();
    if (indentBased) {
      return false;
    }

    ParserDefinition def = LanguageParserDefinitions.INSTANCE.forLanguage(language);

    // The whole file text is loaded from the virtual file, so this step is only reached when the
    // name checks are inconclusive.
    return MinifiedFilesUtil.isMinified(LoadTextUtil.loadText(file), def, NO_WS_REQUIRE_AFTER_TOKEN_SET, NO_WS_REQUIRE_AFTER_TOKEN_SET);
  }

  @Nullable
  private static Language suggestLanguageByFileName(@NotNull String fileName) {
    FileType fileType = FileTypeRegistry.getInstance().getFileTypeByExtension(FileUtilRt.getExtension(fileName));
    if (!(fileType instanceof LanguageFileType)) return null;
    return ((LanguageFileType)fileType).getLanguage();
  }
}
