/*
 * Works out which JavaScript language or dialect a PSI element or virtual file belongs to, and
 * answers feature questions such as TypeScript, Flow or JSX from that dialect's option holder.
 * Element queries go through languageOfElement. For XML elements it defers to the file's dialect,
 * which dialectOfFileNoCache computes and CachedValuesManager caches per file. File-level
 * resolution first tries a known JavaScript file type combined with the configured language level,
 * then the file type's own language, then the language chosen for the PSI. The configured level is
 * read from KEY on the parent directory of the unwrapped virtual file, falling back to project
 * settings.
 */
package com.intellij.lang.javascript;

import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSBlockStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.javascript.types.JavaScriptDialectFileType;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.xml.XmlElement;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.IndexingDataKeys;
import com.intellij.util.indexing.SubstitutedFileType;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialectDetector {
  /**
   * Language level stored on a directory's VirtualFile; getConfiguredJSLevel reads it from a
   * file's parent, so it overrides the project level for files directly inside that directory.
   */
  public static final Key<JSLanguageLevel> KEY = Key.create("JS_LANGUAGE_LEVEL");

  /**
   * File types that getLanguageDialectForJSFile resolves through the configured language level
   * rather than through their language alone.
   */
  public static final FileType[] JAVASCRIPT_FILE_TYPES_ARRAY = {
    JavaScriptSupportLoader.JAVASCRIPT,
    ES6FileType.INSTANCE,
    JSXHarmonyFileType.INSTANCE,
    FlowJSFileType.INSTANCE
  };

  /**
   * Read-only list over the same array, used for the contains check in
   * getLanguageDialectForJSFile.
   */
  public static final Collection<FileType> JAVASCRIPT_FILE_TYPES = Collections.unmodifiableList(
    ContainerUtil.newArrayList(JAVASCRIPT_FILE_TYPES_ARRAY));

  private DialectDetector() {
  }

  /**
   * Gives the option holder only when the element's language is a JSLanguageDialect; a null
   * element or a language such as HTML yields null.
   */
  public static @Nullable DialectOptionHolder dialectOfElement(final @Nullable PsiElement psiElement) {
    if (psiElement == null) return null;
    final Language language = languageOfElement(psiElement);
    return language instanceof JSLanguageDialect ? ((JSLanguageDialect)language).getOptionHolder() : null;
  }

  public static boolean hasFeature(@Nullable PsiElement debuggerLocation, @NotNull JSLanguageFeature feature) {
    // False for a null element and also when the element has no dialect, since the holder overload
    // rejects null.
    return debuggerLocation != null && hasFeature(dialectOfElement(debuggerLocation), feature);
  }

  public static boolean hasFeature(@Nullable DialectOptionHolder holder, @NotNull JSLanguageFeature feature) {
    return holder != null && holder.hasFeature(feature);
  }

  /**
   * @deprecated use {@link #dialectOfElement(PsiElement)}
   */
  @Deprecated
  public static @Nullable DialectOptionHolder dialectOfFile(final @Nullable PsiFile psiFile) {
    return dialectOfElement(psiFile);
  }

  /**
   * Per-file cache slot for the computed dialect; PROVIDER receives the file as its parameter and
   * lists that same file as the only dependency, so the dialect is recomputed after the file
   * changes.
   */
  private static final Key<ParameterizedCachedValue<JSLanguageDialect, PsiFile>> KEY_DIALECT_HOLDER = Key.create("JavaScript.Dialect.Holder");
  private static final ParameterizedCachedValueProvider<JSLanguageDialect, PsiFile> PROVIDER = file -> CachedValueProvider.Result
    .create(dialectOfFileNoCache(file), file);

  /**
   * Checks run in a fixed order: the file's own dialect language, then HTML (always null), then
   * MXML/FXG and SWF/SWC (both ActionScript L4), and only then the virtual-file lookup, which may
   * return null.
   */
  private static @Nullable JSLanguageDialect dialectOfFileNoCache(@NotNull PsiFile file) {
    Language language = file.getLanguage();
    if (language instanceof JSLanguageDialect) {
      return (JSLanguageDialect)language;
    }
    if (language == HTMLLanguage.INSTANCE) return null;

    if (JavaScriptSupportLoader.isMxmlOrFxgFile(file)) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }

    // Uses the original file so that copies of a file resolve like the file itself; PSI built
    // without a virtual file falls back to the one recorded under IndexingDataKeys.VIRTUAL_FILE.
    VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();

    virtualFile = virtualFile == null ? IndexingDataKeys.VIRTUAL_FILE.get(file):virtualFile;

    // Extension match ignores case, so a file named LIB.SWC is also treated as ActionScript L4.
    if (virtualFile != null && ("swf".equalsIgnoreCase(virtualFile.getExtension()) || "swc".equalsIgnoreCase(virtualFile.getExtension()))) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }

    if (virtualFile != null) {
      JSLanguageDialect dialect = getLanguageDialect(virtualFile, file.getProject());
      if (dialect != null) return dialect;
    }
    return null;
  }

  /**
   * Leaf tokens take the language of their JS context element, and XML elements take the cached
   * dialect of their file when it has one; everything else reports its own language.
   */
  public static @NotNull Language languageOfElement(final @NotNull PsiElement psiElement) {
    if (psiElement instanceof LeafPsiElement) {
      PsiElement parent = psiElement.getContext();
      if (parent instanceof JSElement) {
        return parent.getLanguage();
      }
    }
    if (psiElement instanceof XmlElement) {
      PsiFile psiFile = psiElement.getContainingFile();
      if (psiFile != null) {
        JSLanguageDialect dialect = getJSDialectOfFileOrNull(psiFile);
        if (dialect != null) {
          return dialect;
        }
      }
    }

    return psiElement.getLanguage();
  }

  /**
   * Resolves the JS language for PSI construction: XML-backed classes are ActionScript L4, files
   * use their cached dialect or plain JavaScript, and other elements walk up their context chain.
   */
  public static @NotNull Language calculateJSLanguage(@NotNull PsiElement psiElement) {
    if (psiElement instanceof XmlBackedJSClass) {
      return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    }
    else if (psiElement instanceof PsiFile) {
      return getJSDialectOfFile((PsiFile)psiElement);
    }
    else {
      PsiElement parent = psiElement.getContext();
      // Embedded content whose context is not JS starts a new language scope: inside a JS file it
      // takes that file's language, otherwise the parser language chosen for its element type and
      // file.
      if ((psiElement instanceof JSEmbeddedContent) && !(parent instanceof JSElement)) {
        PsiFile psiFile = psiElement.getContainingFile();
        return psiFile instanceof JSFile ? psiFile.getLanguage() : JSEmbeddedContentImpl
          .getLanguageForParser(
            ((JSEmbeddedContent)psiElement).getElementType(), psiFile, psiElement.getProject());
      }
      // Stops at the first stub element, block statement or embedded content and takes its
      // language, or at the file and takes its dialect; neither case needs the element to be
      // valid.
      while (parent != null) {
        if ((parent instanceof JSStubElementImpl) || (parent instanceof JSBlockStatementImpl) || (parent instanceof JSEmbeddedContent)) {
          return parent.getLanguage();
        }
        if (parent instanceof PsiFile) {
          return getJSDialectOfFile((PsiFile)parent);
        }
        parent = parent.getContext();
      }
    }
    // Reached only when the context chain ends without a file or JS container; an invalid element
    // then raises an exception instead of silently getting plain JavaScript.
    if (!psiElement.isValid()) {
      throw new PsiInvalidElementAccessException(psiElement);
    }
    return JavascriptLanguage.INSTANCE;
  }

  private static @NotNull Language getJSDialectOfFile(@NotNull PsiFile file) {
    JSLanguageDialect dialect = getJSDialectOfFileOrNull(file);
    return dialect != null ? dialect : JavascriptLanguage.INSTANCE;
  }

  /**
   * Looks up or computes the dialect through KEY_DIALECT_HOLDER, passing the file both as the
   * holder of the cached value and as the parameter PROVIDER receives.
   */
  private static @Nullable JSLanguageDialect getJSDialectOfFileOrNull(@NotNull PsiFile file) {
    return CachedValuesManager.getManager(file.getProject())
      .getParameterizedCachedValue(file, KEY_DIALECT_HOLDER, PROVIDER, false, file);
  }

  public static @Nullable JSLanguageDialect languageDialectOfElement(@NotNull PsiElement psiElement) {
    final Language language = languageOfElement(psiElement);
    return language instanceof JSLanguageDialect ? (JSLanguageDialect)language : null;
  }

  public static boolean isTypeScript(@NotNull PsiElement element) {
    DialectOptionHolder holder = dialectOfElement(element);
    return holder != null && holder.isTypeScript;
  }

  public static boolean isActionScript(@NotNull PsiElement element) {
    DialectOptionHolder holder = dialectOfElement(element);
    // Compares by identity with the shared ECMA_4 holder, so only that exact holder counts as
    // ActionScript.
    return holder == DialectOptionHolder.ECMA_4;
  }

  public static boolean isJavaScript(@NotNull PsiElement element) {
    final DialectOptionHolder dialectOptionHolder = dialectOfElement(element);
    // A missing holder counts as JavaScript, so elements of non-dialect languages such as HTML
    // return true here.
    return dialectOptionHolder == null || dialectOptionHolder.isJavaScript();
  }

  public static boolean isTemplateJavaScript(@NotNull PsiElement element) {
    String id = languageOfElement(element).getID();
    // Decides by comparing the language ID strings, not by any dialect holder.
    return "VueJS".equals(id) || "AngularJS".equals(id);
  }

  public static boolean isJavaScriptFamily(@NotNull PsiElement element) {
    // True for every element that is not ActionScript, including ones whose language is not
    // JavaScript at all.
    return !isActionScript(element);
  }

  public static boolean isCoffeeScript(@NotNull PsiElement element) {
    DialectOptionHolder holder = dialectOfElement(element);
    return holder != null && holder.isCoffeeScript;
  }

  public static boolean isES6(@NotNull PsiElement element) {
    DialectOptionHolder holder = dialectOfElement(element);
    return holder != null && holder.isECMA6;
  }

  /**
   * For TypeScript, a tsconfig found for the file decides: target ES6 or NEXT gives true and any
   * other target false, even when the holder is ECMA6; without a config, and for other dialects,
   * the holder's ECMA6 flag decides.
   */
  public static boolean isES6OrES6Target(@NotNull PsiElement element) {
    DialectOptionHolder holder = dialectOfElement(element);
    if (holder != null && holder.isTypeScript) {
      TypeScriptConfig tsConf = TypeScriptConfigService.Provider.get(element.getProject())
        .getPreferableConfig(element.getContainingFile().getVirtualFile());
      if (tsConf != null) {
        return tsConf.getLanguageTarget() == TypeScriptConfig.LanguageTarget.ES6
               || tsConf.getLanguageTarget() == TypeScriptConfig.LanguageTarget.NEXT;
      }
    }
    return holder != null && holder.isECMA6;
  }

  public static boolean isFlow(@NotNull PsiElement element) {
    DialectOptionHolder holder = dialectOfElement(element);
    return holder != null && holder.isFlow;
  }

  public static boolean isTypeScriptOrFlow(@NotNull PsiElement element) {
    DialectOptionHolder holder = dialectOfElement(element);
    return holder != null && (holder.isTypeScript || holder.isFlow);
  }

  public static boolean isJSX(@NotNull PsiElement element) {
    DialectOptionHolder holder = dialectOfElement(element);
    return holder != null && holder.isJSX;
  }

  /**
   * Never returns null: the GWT extension wins over the file type, then a dialect language of the
   * file type, otherwise plain JavaScript.
   */
  public static @NotNull Language getJSLanguage(@NotNull VirtualFile vFile) {
    final FileType fileType = vFile.getFileType();

    final Language lang = fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : null;

    Language dialect;
    if (JavaScriptSupportLoader.GWT_DIALECT.getFileExtension().equals(vFile.getExtension())) {
      dialect = JavaScriptSupportLoader.GWT_DIALECT;
    }
    else {
      dialect = lang instanceof JSLanguageDialect ? lang : JavascriptLanguage.INSTANCE;
    }

    return dialect;
  }

  /**
   * Tries three sources in order and returns the first dialect: the known JS file type combined
   * with the configured level, the language from getJSLanguage, then the language LanguageUtil
   * picks for PSI.
   */
  public static @Nullable JSLanguageDialect getLanguageDialect(@NotNull VirtualFile vFile,
                                                               @NotNull Project project) {
    JSLanguageDialect mappedDialect = getLanguageDialectForJSFile(vFile, project);

    if (mappedDialect != null) return mappedDialect;

    Language language = getJSLanguage(vFile);
    if (language instanceof JSLanguageDialect) return (JSLanguageDialect) language;

    language = LanguageUtil.getLanguageForPsi(project, vFile);
    return language instanceof JSLanguageDialect ? (JSLanguageDialect)language : null;
  }

  public static @Nullable JSLanguageDialect getLanguageDialectForJSFile(@NotNull VirtualFile vFile, @NotNull Project project) {
    // Applies any project-specific file type substitution, then unwraps the substituted type so
    // the membership check sees the real type.
    final FileType fileType = SubstitutedFileType.substituteFileType(vFile, vFile.getFileType(), project);

    FileType realFileType = fileType instanceof SubstitutedFileType ? ((SubstitutedFileType)fileType).getFileType():fileType;

    if (JAVASCRIPT_FILE_TYPES.contains(realFileType)) {
      final JSLanguageLevel configuredLanguage = getConfiguredJSLevel(vFile, project);
      // Dialect file types carry their own default language, which the configured level may not
      // lower.
      JSLanguageDialect specialLanguage = realFileType instanceof JavaScriptDialectFileType
                                          ? ((JavaScriptDialectFileType)realFileType).getDefaultLanguage()
                                          : null;

      return getCombinedLanguageDialect(configuredLanguage, specialLanguage);
    }
    return null;
  }

  public static @NotNull JSLanguageDialect getCombinedLanguageDialect(@NotNull JSLanguageLevel configuredLanguage,
                                                                      @Nullable JSLanguageDialect specialLanguage) {
    // If the configured dialect is at least the file type's default, the configured one wins;
    // otherwise the default is returned, so with a non-null default the result is never below it.
    if (specialLanguage != null && !configuredLanguage.getDialect().isAtLeast(specialLanguage)) {
      return specialLanguage;
    }
    return configuredLanguage.getDialect();
  }


  public static @NotNull JSLanguageLevel getConfiguredJSLevel(@Nullable PsiFile file, @NotNull Project project) {
    // A null file gives a null virtual file, which resolves straight to the project-wide level.
    VirtualFile vFile = file != null ? file.getViewProvider().getVirtualFile() : null;
    return getConfiguredJSLevel(vFile, project);
  }

  public static @NotNull JSLanguageDialect getConfiguredJSVersion(@NotNull PsiFile file) {
    return getConfiguredJSVersion(file.getViewProvider().getVirtualFile(), file.getProject());
  }

  /**
   * Unwraps light files to their original and injected windows to their host file, so copies and
   * injected fragments pick up the directory level of the real file.
   */
  public static @NotNull JSLanguageLevel getConfiguredJSLevel(@Nullable VirtualFile virtualFile, @NotNull Project project) {
    if (virtualFile instanceof LightVirtualFile) {
      VirtualFile originalFile = ((LightVirtualFile)virtualFile).getOriginalFile();
      if (originalFile != null) {
        virtualFile = originalFile;
      }
    }
    if (virtualFile instanceof VirtualFileWindow) {
      virtualFile = ((VirtualFileWindow)virtualFile).getDelegate();
    }

    JSLanguageLevel jsLevel = virtualFile != null ? KEY.get(virtualFile.getParent()):null;

    if (jsLevel == null) {
      final JSRootConfiguration config = JSRootConfiguration.getInstance(project);
      // Uses the project's configured level, or JSLanguageLevel.DEFAULT when no configuration
      // service is present.
      jsLevel = config != null? config.getLanguageLevel():JSLanguageLevel.DEFAULT;
    }

    return jsLevel;
  }

  public static @NotNull JSLanguageDialect getConfiguredJSVersion(@Nullable VirtualFile virtualFile, @NotNull Project project) {
    // Dialect of the level that getConfiguredJSLevel resolves, with the same unwrapping and
    // fallbacks.
    return getConfiguredJSLevel(virtualFile, project).getDialect();
  }
}
