/*
 * Builds the single-root view provider for JavaScript files, first replacing the requested
 * language with the dialect detected for the file when the two are compatible. The factory lifts
 * the size limit for files that are not too large, chooses the language, and hands it to a private
 * SingleRootFileViewProvider subclass. That subclass changes only XML element lookup: in JSX
 * files, XML elements found in the base language tree are returned directly.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;

import org.jetbrains.annotations.NotNull;

public class JSFileViewProviderFactory implements FileViewProviderFactory {

  @NotNull
  @Override
  public FileViewProvider createFileViewProvider(@NotNull VirtualFile file, Language language, @NotNull PsiManager manager, boolean eventSystemEnabled) {
    // Files under the content-loading limit are marked so that the ordinary file-size check is
    // skipped for them.
    if (!SingleRootFileViewProvider.isTooLargeForContentLoading(file)) {
      SingleRootFileViewProvider.doNotCheckFileSizeLimit(file);
    }

    // ECMAScript L4 is excluded, so a request for it is never replaced by a detected dialect.
    if (language != null && language.isKindOf(JavascriptLanguage.INSTANCE) && language != JavaScriptSupportLoader.ECMA_SCRIPT_L4) {
      final JSLanguageDialect dialect = DialectDetector.getLanguageDialectForJSFile(file, manager.getProject());
      final JSLanguageDialect dialectOfRequestedLanguage = (language instanceof JSLanguageDialect) ? ((JSLanguageDialect)language) : null;
      // The detected dialect wins when plain JavaScript was requested, or when the request is
      // itself a dialect that the detected one is at least; a request for any other non-dialect
      // language, or a null detection, keeps the requested language.
      if (dialect != null && (language == JavascriptLanguage.INSTANCE || (dialectOfRequestedLanguage != null && dialect.isAtLeast(dialectOfRequestedLanguage)))) {
        language = dialect;
      }
    }

    // A null language uses the three-argument constructor, which passes no language to the
    // superclass.
    return language != null ? new JSFileViewProvider(manager, file, eventSystemEnabled, language):new JSFileViewProvider(manager, file, eventSystemEnabled);
  }

  private static class JSFileViewProvider extends SingleRootFileViewProvider {
    JSFileViewProvider(@NotNull final PsiManager psiManager, @NotNull final VirtualFile virtualFile, final boolean physical) {
      super(psiManager, virtualFile, physical);
    }

    JSFileViewProvider(@NotNull final PsiManager psiManager,
                       @NotNull final VirtualFile virtualFile,
                       final boolean physical,
                       @NotNull final Language language) {
      super(psiManager, virtualFile, physical, language);
    }

    @Override
    public PsiElement findElementAt(int offset, @NotNull Class<? extends Language> lang) {
      // Only lookups for the XML language class are redirected; every other class goes straight to
      // the default lookup.
      if (lang == XMLLanguage.class) {
        final Language baseLanguage = getBaseLanguage();
        final PsiFile psiFile = getPsi(baseLanguage);
        if (psiFile != null && DialectDetector.isJSX(psiFile)) {
          final PsiElement element = findElementAt(offset);
          // A non-XML element at that offset, or no element at all, falls through to the default
          // lookup.
          if (element != null && element.getLanguage() instanceof XMLLanguage) return element;
        }
      }
      return super.findElementAt(offset, lang);
    }
  }
}
