/*
 * Lets plugins register languages whose files are handled like CSS through an extension point.
 * Each provider pairs a language file type with its language, a lexer for indexing and a code
 * style settings class. The static lookups scan the registered extensions on every call.
 * findProvider matches by language equality and isSupportedFileType by file type identity. The
 * nested Css provider supplies these values for plain CSS.
 */
package com.intellij.psi.css.index;

import com.intellij.lang.Language;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.codeStyle.CssCodeStyleSettings;
import com.intellij.psi.css.impl.util.CssHighlighterLexer;
import com.intellij.psi.css.impl.util.scheme.CssElementDescriptorFactory2;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CssSupportedFileTypesProvider {
  public static final ExtensionPointName<CssSupportedFileTypesProvider> EP_NAME =
    ExtensionPointName.create("com.intellij.css.supportedFileTypesProvider");

  @Nullable
  public static CssSupportedFileTypesProvider findProvider(@NotNull Language language) {
    // Returns the first registered provider whose language equals the argument, or null when none
    // matches, so with duplicates the earlier extension wins.
    return ContainerUtil.find(EP_NAME.getExtensions(), provider -> provider.getLanguage().equals(language));
  }

  @NotNull
  public abstract LanguageFileType getSupportedFileType();

  @NotNull
  public abstract Language getLanguage();

  @NotNull
  public abstract Lexer getIndexingLexer();

  @NotNull
  public abstract Class<? extends CssCodeStyleSettings> getCustomCodeStyleSettingsClass();

  public static boolean isSupportedFileType(@NotNull FileType fileType) {
    for (CssSupportedFileTypesProvider extension : EP_NAME.getExtensionList()) {
      // Reference comparison, so only the very instance a provider returns counts; with no
      // registered extensions the result is false.
      if (extension.getSupportedFileType() == fileType) {
        return true;
      }
    }
    return false;
  }

  public static class Css extends CssSupportedFileTypesProvider {
    @NotNull
    @Override
    public LanguageFileType getSupportedFileType() {
      return CssFileType.INSTANCE;
    }

    @NotNull
    @Override
    public Language getLanguage() {
      return CSSLanguage.INSTANCE;
    }

    @NotNull
    @Override
    public Lexer getIndexingLexer() {
      // A fresh lexer is built on each call, seeded with the value identifiers from the descriptor
      // factory.
      return new CssHighlighterLexer(CssElementDescriptorFactory2.getInstance().getValueIdentifiers());
    }

    @NotNull
    @Override
    public Class<CssCodeStyleSettings> getCustomCodeStyleSettingsClass() {
      return CssCodeStyleSettings.class;
    }
  }
}
