/*
 * A file reference set for TypeScript module specifiers that picks the directories each path is
 * resolved from and creates a TypeScriptFileModuleReference for every segment. For a relative
 * path, the context is only the parent directory. For any other path, contexts are gathered in
 * order: the tsconfig baseUrl, node_modules directories, types under the config's node_modules,
 * and the global types directory. Then come either the directory implied by an existing referenced
 * file or the base class defaults. A LinkedHashSet keeps that priority order and drops repeats.
 * Completion is limited to files whose extensions the config's import resolver, or every known
 * resolver, accepts.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSDefaultFileReferenceCompletionFilter;
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleFileReferenceSet extends FileReferenceSet {
  /**
   * Adds an extension test to the default JS completion filter.
   */
  private static final class TypeScriptFileReferenceCompletionFilter extends JSDefaultFileReferenceCompletionFilter {

    private final Collection<String> myExtensionsWithoutDot;

    private TypeScriptFileReferenceCompletionFilter(@Nullable PsiFile file, Collection<String> extensionsWithoutDot) {
      super(file);
      myExtensionsWithoutDot = extensionsWithoutDot;
    }

    @Override
    protected boolean shouldExcludeTypes() {
      return false;
    }

    @Override
    public boolean value(PsiFileSystemItem item) {
      if (!super.value(item)) return false;
      // Non-file items such as directories pass, so completion can still step into folders.
      if (!(item instanceof PsiFile)) return true;
      PsiFile psiFile = (PsiFile)item;
      String name = psiFile.getName();
      // The extension is lowercased, so "Foo.TS" gives "ts". A name without an extension gives an
      // empty string, which passes only if the set holds one.
      String extension = StringUtil.toLowerCase(FileUtilRt.getExtension(name));
      return myExtensionsWithoutDot.contains(extension);
    }
  }

  @SuppressWarnings("NullableProblems")
  @NotNull
  static Condition<PsiFileSystemItem> createFileFilter(@Nullable PsiElement host, @Nullable TypeScriptConfig config) {
    // With no usable host, nothing is filtered out.
    if (host == null || !host.isValid()) {
      return Conditions.alwaysTrue();
    }
    // An import declaration that has module text gets the plain default filter with no extension
    // limit.
    if (host instanceof ES6ImportDeclaration && ((ES6ImportDeclaration)host).getImportModuleText() != null) {
      return new JSDefaultFileReferenceCompletionFilter(host);
    }
    PsiFile file = host.getContainingFile().getOriginalFile();
    Collection<String> extensionsWithoutDot = new HashSet<>();
    // Without a config, every known extension is allowed; with one, only the extensions from its
    // import resolver, added without their dots by addFileExtensions.
    if (config == null) {
      extensionsWithoutDot.addAll(TypeScriptImportsResolverProvider.getAllFileExtensionsWithoutDot());
    }
    else {
      TypeScriptImportsResolverProvider.addFileExtensions(extensionsWithoutDot, config.getImportResolver().getExtensionsWithDot(), true);
    }
    return new TypeScriptFileReferenceCompletionFilter(file, extensionsWithoutDot);
  }

  public TypeScriptModuleFileReferenceSet(String reference, @NotNull PsiElement element, int startInElement, @Nullable PsiReferenceProvider provider, @Nullable FileType[] suitableFileTypes) {
    super(reference, element, startInElement, provider, false, false, suitableFileTypes);
  }

  protected boolean useIncludingFileAsContext() {
    return false;
  }

  @NotNull
  @Override
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    PsiElement host = getElement();
    String requiredModuleName = getPathString();
    boolean isRelative = JSModuleFileReferenceSet.isRelative(requiredModuleName);

    Project project = host.getProject();
    PsiFile file = host.getContainingFile().getOriginalFile();

    // For example, a baseUrl that is also found as a node_modules context stays at its first,
    // higher-priority position.
    Collection<PsiFileSystemItem> altResolveModules = new LinkedHashSet<>();
    if (!isRelative) {
      TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);

      addBaseUrlContext(config, file, altResolveModules);

      JSModuleFileReferenceSet.addNodeModulesDirContexts(project, host, altResolveModules, this, true);

      addTypeNodeModules(config, host, altResolveModules);

      addGlobalTypesContexts(altResolveModules, file);

      // When the path names an existing file, the directory it resolves from replaces the base
      // defaults, and the early return skips them.
      if (addParentPathContexts(file, requiredModuleName, altResolveModules)) {
        return altResolveModules;
      }

      altResolveModules.addAll(super.computeDefaultContexts());
    }
    else {
      // A relative path resolves only from the parent directory context.
      altResolveModules.addAll(getParentDirectoryContext());
    }

    return altResolveModules;
  }

  private static void addGlobalTypesContexts(@NotNull Collection<PsiFileSystemItem> modules, @NotNull PsiFile file) {
    // The global types directory is a context only for files that lie strictly inside it.
    VirtualFile directory = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory();
    if (directory != null) {
      VirtualFile currentFile = file.getVirtualFile();
      if (VfsUtilCore.isAncestor(directory, currentFile, true)) {
        PsiDirectory psiDirectory = file.getManager().findDirectory(directory);
        if (psiDirectory != null) {
          modules.add(psiDirectory);
        }
      }
    }
  }

  /**
   * Adds the directory that {@code refPath} is resolved from, if the path points to an existing file.
   */
  public static boolean addParentPathContexts(@NotNull PsiFile file, @NotNull String refPath, @NotNull Collection<? super PsiFileSystemItem> contexts) {
    // Climbs one parent per separator, then one more. For refPath "lib/sub/a" found as
    // /p/x/lib/sub/a.ts, two climbs reach /p/x/lib, and the final getParent gives /p/x, where
    // "lib/sub/a" starts.
    VirtualFile path = TypeScriptUtil.findFileByReferencePath(file, refPath);
    if (path == null) return false;

    // Turning '/' into '\\' lets a single count cover both separator styles.
    String unifiedPath = refPath.replace('/', '\\');
    for (int i = StringUtil.countChars(unifiedPath, '\\'); i > 0; i--) {

      path = path.getParent();
    }

    // Returns true only when that directory maps to a PsiDirectory and has been added.
    PsiDirectory directory = file.getManager().findDirectory(path.getParent());
    if (directory != null) {
      contexts.add(directory);
      return true;
    }
    return false;
  }

  /**
   * Adds nothing unless there is a config with a baseUrl that maps to a PsiDirectory.
   */
  private static void addBaseUrlContext(TypeScriptConfig config, PsiFile file, Collection<PsiFileSystemItem> altResolveModules) {
    if (config != null) {
      VirtualFile url = config.getBaseUrl();
      if (url != null) {
        PsiFileSystemItem urlPsiFile = file.getManager().findDirectory(url);
        if (urlPsiFile != null) {
          altResolveModules.add(urlPsiFile);
        }
      }
    }
  }

  @Override
  public FileReference createFileReference(TextRange textRange, int startInElement, String text) {
    // Every segment uses the DEFAULT module type, so each gets that type's weight.
    return new TypeScriptFileModuleReference(text, startInElement, textRange, this, JSModuleBaseReference.ModuleTypes.DEFAULT);
  }

  protected Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
    // A null config here means the filter allows every known extension, not just the config's own.
    return createFileFilter(getElement(), null);
  }

  private static void addTypeNodeModules(@Nullable TypeScriptConfig configForPsiFile, PsiElement context, Collection<PsiFileSystemItem> altResolveModules) {
    // Without a config there is no start directory, so no type contexts are added.
    VirtualFile toSearchDir = null;
    if (configForPsiFile != null) {
      toSearchDir = configForPsiFile.getConfigDirectory();
    }

    if (toSearchDir != null) {
      // A node_modules folder directly in the config directory is preferred. Otherwise the closest
      // one found upward by NodeModuleUtil is used.
      VirtualFile nodeModulesFile = toSearchDir.findChild("node_modules");
      if (nodeModulesFile == null) {
        nodeModulesFile = NodeModuleUtil.findUpClosestNodeModulesResolveRoot(toSearchDir);
      }

      JSModuleFileReferenceSet.addTypesForNodeModulesDir(context, altResolveModules, nodeModulesFile);
    }
  }
}
