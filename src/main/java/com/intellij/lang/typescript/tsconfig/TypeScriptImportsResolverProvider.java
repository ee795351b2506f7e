/*
 * Defines the extension point through which plugins supply TypeScript import resolvers and the
 * file extensions they handle, plus static helpers that query every registered provider. Resolver
 * lookup asks providers in extension-list order and returns the first non-null resolver, falling
 * back to a default resolver built around a node-module directory search processor. The known file
 * extensions are collected once, lazily, from the built-in TypeScript and JavaScript list followed
 * by each provider's list. Dynamic-file and explicit-extension checks succeed as soon as any
 * provider answers true.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptImportsResolverProvider {

  ExtensionPointName<TypeScriptImportsResolverProvider> EP = ExtensionPointName.create("JavaScript.tsImportResolver");

  /**
   * Computed on first access and cached after that, so providers are asked for their extensions
   * only once. The list keeps each extension as given, in order and with duplicates; the set holds
   * the same entries with one leading dot removed and without duplicates. So a provider that
   * repeats ".ts" adds a second list entry but nothing new to the set.
   */
  AtomicNotNullLazyValue<Pair<List<String>, Set<String>>> FILE_EXTENSIONS = AtomicNotNullLazyValue.createValue(() -> {
    final List<String> resultWithDot = new ArrayList<>();
    final Set<String> resultWithoutDot = new HashSet<>();

    // Built-in extensions are added first so they lead the ordered list, ahead of any provider's.
    final String[] defaultFileExtensions = TypeScriptFileImportsResolver.TYPESCRIPT_AND_JS_EXTENSIONS_FIXED_ORDER;
    addFileExtensions(resultWithoutDot, defaultFileExtensions, true);
    addFileExtensions(resultWithDot, defaultFileExtensions, false);

    EP.getExtensionList().forEach(provider -> {
      addFileExtensions(resultWithoutDot, provider.getExtensions(), true);
      addFileExtensions(resultWithDot, provider.getExtensions(), false);
    });
    return Pair.create(resultWithDot, resultWithoutDot);
  });

  static @NotNull List<String> getAllFileExtensionsWithDot() {
    return FILE_EXTENSIONS.getValue().first;
  }

  static @NotNull Set<String> getAllFileExtensionsWithoutDot() {
    return FILE_EXTENSIONS.getValue().second;
  }

  /**
   * Appends each extension to result in array order. With trimDots only a single leading "." is
   * stripped, e.g. ".d.ts" becomes "d.ts", and a value without a leading dot is kept as is.
   */
  static void addFileExtensions(@NotNull Collection<String> result,
                                @NotNull String[] extensions,
                                boolean trimDots) {
    for (String e : extensions) {
      result.add(trimDots ? StringUtil.trimStart(e, ".") : e);
    }
  }

  /**
   * True as soon as any registered provider reports the file as dynamic; false when none does or
   * when no provider is registered.
   */
  static boolean checkForDynamicFiles(@NotNull Project project, @NotNull VirtualFile file) {
    for (TypeScriptImportsResolverProvider provider : EP.getExtensionList()) {
      if (provider.isDynamicFile(project, file)) {
        return true;
      }
    }
    return false;
  }


  default boolean isDynamicFile(@NotNull Project project, @NotNull VirtualFile file) {
    return false;
  }

  @Nullable TypeScriptFileImportsResolver createResolver(@NotNull final Project project, @NotNull final TypeScriptConfig config);

  @NotNull String[] getExtensions();

  @Nullable TypeScriptFileImportsResolver createResolver(@NotNull Project project,
                                                         @NotNull TypeScriptImportResolveContext context,
                                                         @NotNull VirtualFile file);

  boolean useExplicitExtension(@NotNull String fileExtensionWithDot);

  /**
   * Providers are tried in extension-list order and the first non-null resolver wins, so an
   * earlier provider shadows later ones for the same config. When no provider takes the config,
   * the default resolver is built.
   */
  static @NotNull TypeScriptFileImportsResolver getResolver(@NotNull final Project project, @NotNull final TypeScriptConfig config) {
    for (TypeScriptImportsResolverProvider provider : EP.getExtensionList()) {
      TypeScriptFileImportsResolver resolver = provider.createResolver(project, config);
      if (resolver != null) {
        return resolver;
      }
    }
    return getDefaultProvider(project, config);
  }

  /**
   * Same first-non-null search as the config variant, but keyed by a resolve context and the
   * originating file.
   */
  static @NotNull TypeScriptFileImportsResolver getResolver(@NotNull Project project,
                                                            @NotNull TypeScriptImportResolveContext context,
                                                            @NotNull VirtualFile file) {
    for (TypeScriptImportsResolverProvider provider : EP.getExtensionList()) {
      TypeScriptFileImportsResolver resolver = provider.createResolver(project, context, file);
      if (resolver != null) {
        return resolver;
      }
    }
    return getDefaultProvider(project, context, file);
  }


  /**
   * Providers are asked only when the element is in a TypeScript dialect. For other files, or when
   * no provider claims the extension, the answer comes from the JavaScript code-style setting.
   */
  static boolean checkUseExplicitExtension(@NotNull String fileExtensionWithDot, @NotNull PsiElement psiFile) {
    if (DialectDetector.isTypeScript(psiFile)) {
      for (TypeScriptImportsResolverProvider provider : EP.getExtensionList()) {
        if (provider.useExplicitExtension(fileExtensionWithDot)) {
          return true;
        }
      }
    }
    final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(psiFile);
    return settings.isUseExplicitJSExtension();
  }

  /**
   * It is analog of {@link  TypeScriptImportsResolverProvider#getResolver(Project, TypeScriptConfig)}
   * for another {@link TypeScriptImportResolveContext}
   * (which can not be converted to {@link TypeScriptConfig}) implementation.
   */
  static @NotNull TypeScriptFileImportsResolver getDefaultProvider(@NotNull Project project,
                                                                   @NotNull TypeScriptImportResolveContext context,
                                                                   @NotNull VirtualFile originVirtualFile) {
    TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor processor =
      new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(project);

    return new TypeScriptFileImportsResolverImpl(project, context, processor);
  }

  static @NotNull TypeScriptFileImportsResolver getDefaultProvider(@NotNull Project project,
                                                                   @NotNull TypeScriptConfig config) {
    TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor searchProcessor =
      new TypeScriptNodeReference.TypeScriptNodeModuleDirectorySearchProcessor(project);
    // Every resolver built below shares this context and the same search processor instance.
    TypeScriptImportResolveContext context = config.getResolveContext();
    // With allowJs, a second resolver limited to JavaScript extensions and file types is combined
    // with the default one, so imports can also resolve to JavaScript sources. The default
    // resolver is listed first in the composite.
    if (config.allowJs()) {
      List<TypeScriptFileImportsResolver> resolvers = ContainerUtil.newArrayList(
        new TypeScriptFileImportsResolverImpl(project, context, searchProcessor),
        new TypeScriptFileImportsResolverImpl(project, context, searchProcessor,
                                              TypeScriptFileImportsResolver.JS_EXTENSIONS,
                                              DialectDetector.JAVASCRIPT_FILE_TYPES)
      );
      return new TypeScriptCompositeImportsResolverImpl(resolvers);
    }
    else {
      return new TypeScriptFileImportsResolverImpl(project, context, searchProcessor);
    }
  }
}
