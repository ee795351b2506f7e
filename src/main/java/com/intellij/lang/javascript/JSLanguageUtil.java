/*
 * Works out which JavaScript language or dialect applies to PSI elements and files, and lists file
 * types whose language is a kind of JavaScript. getLanguageDialect checks the file's own language
 * first, then the dialect detector, then the language at an offset, where JavaScript injected into
 * a host takes precedence; anything else falls back to plain JavaScript. getLanguageForParser
 * prefers the element's own dialect and otherwise asks the detector, using the virtual file when
 * the element gives no answer. The compilable file-type set is built lazily on first request and
 * cached.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IndexingDataKeys;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageUtil {

  /**
   * Dialects listed here are reported as plain JavaScript by getLanguageDialect.
   */
  public static final List<Language> LANGUAGES_WITH_JAVA_SCRIPT_FORMATTER_SETTINGS = ContainerUtil.immutableList(
                                                                                                           JavaScriptSupportLoader.ECMA_SCRIPT_6,
                                                                                                           JavaScriptSupportLoader.GWT_DIALECT);

  /**
   * Includes every registered language file type except ActionScript whose language is a kind of
   * JavaScript, then adds the fixed TypeScript and JavaScript sets; the HashSet drops duplicates.
   */
  private static final NotNullLazyValue<Collection<FileType>> FILE_TYPES_COMPILABLE_TO_JAVASCRIPT = new NotNullLazyValue<Collection<FileType>>() {
    @Override
    @NotNull
    protected Collection<FileType> compute() {
      Set<FileType> fileTypes = new HashSet<>();
      for (FileType type : FileTypeRegistry.getInstance().getRegisteredFileTypes()) {
        if (type != ActionScriptFileType.INSTANCE && type instanceof LanguageFileType) {
          Language language = ((LanguageFileType)type).getLanguage();
          if (language.isKindOf(JavascriptLanguage.INSTANCE)) {
            fileTypes.add(type);
          }
        }
      }
      // An empty scan is only logged; the fixed sets are still added, so the result is not empty.
      if (fileTypes.isEmpty()) {
        Logger.getInstance(JavaScriptFileType.class).error("No file types compilable to JavaScript");
      }
      fileTypes.addAll(TypeScriptUtil.TYPESCRIPT_FILE_TYPES);
      fileTypes.addAll(DialectDetector.JAVASCRIPT_FILE_TYPES);
      return Collections.unmodifiableCollection(fileTypes);
    }
  };

  @NotNull
  public static Language getLanguageDialect(final PsiElement element) {
    // Uses the element's own text offset as the position for the offset lookup.
    return getLanguageDialect(element, element.getTextOffset());
  }

  @NotNull
  public static Language getLanguageDialect(final PsiElement element, int offset) {
    // A file passed in is used directly rather than asking for its containing file.
    PsiFile psiFile = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    final Language dialect = psiFile.getLanguage();

    if (dialect == JavaScriptSupportLoader.ECMA_SCRIPT_L4) return dialect;

    // A JavaScript-kind language that is not a JSLanguageDialect is returned without further
    // detection.
    if (!(dialect instanceof JSLanguageDialect) && dialect.isKindOf(JavascriptLanguage.INSTANCE)) {
      return dialect;
    }
    // When the detector gives no dialect, falls back to the language found at the offset.
    Language language = DialectDetector.languageOfElement(psiFile);
    if (!(language instanceof JSLanguageDialect)) {
      language = getLanguage(psiFile, offset);
    }
    // Normalizes anything that is not a dialect, or is one of the listed dialects, to plain
    // JavaScript, so the result is never null.
    if (!(language instanceof JSLanguageDialect) || LANGUAGES_WITH_JAVA_SCRIPT_FORMATTER_SETTINGS.contains(language)) {
      language = JavascriptLanguage.INSTANCE;
    }
    return language;
  }

  @Nullable
  public static Language getLanguage(PsiFile file, int offset) {
    PsiElement elementAt = file.findElementAt(offset);
    // At end of file, findElementAt finds nothing, so the previous character is used; e.g. length
    // 20 and offset 20 retries at 19.
    if (elementAt == null && offset == file.getTextLength()) {
      elementAt = file.findElementAt(offset - 1);
    }
    return getLanguage(elementAt);
  }

  @Nullable
  public static Language getLanguage(@Nullable PsiElement element) {
    // Takes the parent's language rather than the leaf token's.
    Language result = element != null ? element.getParent().getLanguage() : null;
    if (result != null) {
      // Passing false lets the element itself count as the injection host.
      PsiLanguageInjectionHost injectionHost = PsiTreeUtil.getParentOfType(element, PsiLanguageInjectionHost.class, false);
      if (injectionHost != null) {
        final Ref<Language> injectedFileLanguage = new Ref<>();
        InjectedLanguageManager.getInstance(injectionHost.getProject())
          .enumerateEx(injectionHost, element.getContainingFile(), false, new JSResolveUtil.JSInjectedFilesVisitor() {
            @Override
            protected void process(JSFile jsFile) {
              injectedFileLanguage.set(jsFile.getLanguage());
            }
          });
        // Keeps the parent's language when nothing JavaScript is injected.
        if (!injectedFileLanguage.isNull()) {
          result = injectedFileLanguage.get();
        }
      }
    }
    return result;
  }

  @NotNull
  public static Language getLanguageForParser(@NotNull PsiElement psi) {
    Language language = psi.getLanguage();
    if (!(language instanceof JSLanguageDialect)) {
      // Non-dialect languages are refined through the detector; a null result triggers the
      // file-based lookup below.
      Language dialect = DialectDetector.languageDialectOfElement(psi);
      if (dialect == null) {
        PsiFile containingFile = psi.getContainingFile();
        VirtualFile virtualFile = containingFile.getVirtualFile();
        if (virtualFile == null) {
          // The file may lack a virtual file, for example while indexing, so the indexing data key
          // and then the view provider are tried in turn.
          virtualFile = IndexingDataKeys.VIRTUAL_FILE.get(containingFile);
        }
        if (virtualFile == null) {
          virtualFile = containingFile.getViewProvider().getVirtualFile();
        }
        dialect = DialectDetector.getLanguageDialect(virtualFile, psi.getProject());
      }
      // Returns the element's own language only when no dialect was detected.
      if (dialect != null) return dialect;
    }
    return language;
  }

  @NotNull
  public static Collection<FileType> getFileTypesCompilableToJavaScript() {
    return FILE_TYPES_COMPILABLE_TO_JAVASCRIPT.getValue();
  }
}
