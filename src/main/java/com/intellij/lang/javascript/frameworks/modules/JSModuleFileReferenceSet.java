/*
 * Builds the file-reference chain for JavaScript module paths and decides which directories each
 * path resolves from. computeDefaultContexts picks contexts by path shape: absolute paths add
 * local file-system roots; paths starting with a dot resolve only from the parent directory; bare
 * module names gather node_modules directories, AMD base directories, the parent directory, and
 * module source or content roots. The static node_modules helpers are public, so other reference
 * sets can reuse them. Each module reference this set creates takes its weight from the set, so a
 * subclass overriding getWeight reweights every segment.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdUtil;
import com.intellij.lang.javascript.frameworks.amd.JSModuleReference;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModuleFileReferenceSet extends FileReferenceSet {
  /**
   * May be null; handed to every JSModuleReference built in createFileReference.
   */
  private final String myExplicitNewFileTemplate;

  public JSModuleFileReferenceSet(String text, @NotNull PsiElement element, int startInElement,
                                  @Nullable PsiReferenceProvider provider, @Nullable String explicitNewFileTemplate) {
    // Case sensitivity comes from the file system of the containing file rather than a fixed
    // value.
    super(text, element, startInElement, provider, isCaseSensitiveFS(element), false, FileType.EMPTY_ARRAY, false);
    myExplicitNewFileTemplate = explicitNewFileTemplate;
    // Re-parses after the template is stored, so references built through createFileReference see
    // the stored value.
    reparse();
  }

  private static boolean isCaseSensitiveFS(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    // With no containing file the comparison falls back to case-insensitive.
    if (file == null) {
      return false;
    }

    return file.getViewProvider().getVirtualFile().getFileSystem().isCaseSensitive();
  }

  @Override
  @NotNull
  @SuppressWarnings("MethodDoesntCallSuperMethod")
  public Collection<PsiFileSystemItem> computeDefaultContexts() {

    // Absolute paths keep the base contexts and add every local file-system root as a possible
    // start.
    if (isAbsolutePathReference()) {
      final Set<PsiFileSystemItem> result = new LinkedHashSet<>(super.computeDefaultContexts());
      result.addAll(toFileSystemItems(ManagingFS.getInstance().getLocalRoots()));
      return result;
    }
    final String pathString = getPathString();
    // A dotted path such as "./util" or "../lib" never looks at node_modules or source roots, only
    // at the parent directory context.
    if (isRelative(pathString)) {
      return getParentDirectoryContext();
    }

    final PsiElement element = getElement();
    final Project project = element.getProject();

    // A LinkedHashSet drops a directory found by more than one source and keeps the order of
    // addition, so node_modules candidates stay ahead of AMD directories, the parent directory and
    // project roots.
    final Collection<PsiFileSystemItem> result = new LinkedHashSet<>();
    addNodeModulesDirContexts(project, element, result, this, false);

    result.addAll(getAmdDirectories(element));

    result.addAll(getParentDirectoryContext());
    PsiFile file = getContainingFile();
    if (file != null) {
      addDefaultRoots(project, file, result);
    }

    result.addAll(super.computeDefaultContexts());
    return result;
  }

  @NotNull
  protected Collection<PsiDirectory> getAmdDirectories(@NotNull PsiElement element) {
    return JSAmdUtil.getBaseDirectories(element);
  }

  /**
   * Uses the module's source roots when there are any and returns early; only a file outside a
   * module, or a module with no source roots, falls back to its single content root.
   */
  private static void addDefaultRoots(@NotNull Project project, @NotNull PsiFile file, @NotNull Collection<PsiFileSystemItem> result) {
    PsiManager manager = file.getManager();
    Module module = ModuleUtilCore.findModuleForPsiElement(file);
    if (module != null) {
      ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
      if (rootManager != null) {
        VirtualFile[] roots = rootManager.getSourceRoots();
        if (roots.length > 0) {
          for (VirtualFile root : roots) {
            ContainerUtil.addIfNotNull(result, manager.findDirectory(root));
          }
          return;
        }
      }
    }
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return;
    }
    ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();
    VirtualFile contentRoot = index.getContentRootForFile(virtualFile);
    if (contentRoot != null) {
      ContainerUtil.addIfNotNull(result, manager.findDirectory(contentRoot));
    }
  }

  public FileReference createFileReference(final TextRange range, final int index, final String text) {
    // The anonymous subclass delegates getWeight to the enclosing set, so the weight chosen by the
    // set applies to every path segment.
    return new JSModuleReference(text, index, range, this, myExplicitNewFileTemplate, this.isSoft()) {
      @Override
      public int getWeight() {
        return JSModuleFileReferenceSet.this.getWeight();
      }
    };
  }


  public static void addNodeModulesDirContexts(@NotNull Project project,
                                               @NotNull PsiElement element,
                                               @NotNull Collection<PsiFileSystemItem> result,
                                               @NotNull FileReferenceSet referenceSet,
                                               boolean withTypes) {
    final FileReference[] allReferences = referenceSet.getAllReferences();
    // Only the first path segment matters here: for "lodash/fp" it is "lodash", the package name
    // checked against package.json dependencies.
    final FileReference firstRef = ArrayUtil.getFirstElement(allReferences);
    String firstRefText = firstRef != null ? firstRef.getText() : null;
    // A null or empty first segment adds no node_modules contexts at all.
    if (StringUtil.isEmpty(firstRefText)) {
      return;
    }
    VirtualFile localNodeModulesDir = findUpNodeModules(element);

    // With no node_modules directory above the file, every package.json in the project and
    // libraries is searched instead.
    if (localNodeModulesDir == null) {
      addNodeModulesContextsFromIndexes(project, element, result, firstRefText, withTypes);
    }
    else {

      // use local package.json
      for (VirtualFile nodeModulesDir = localNodeModulesDir; nodeModulesDir != null; ) {
        VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir);
        doAddNodeModulesContext(nodeModulesDir, packageJson, firstRefText, result, element.getManager());
        // Moves to the parent before searching again, otherwise
        // findUpClosestNodeModulesResolveRoot would find the same directory and the loop would not
        // end; it stops when no parent or no further resolve root exists.
        nodeModulesDir = nodeModulesDir.getParent();
        nodeModulesDir = nodeModulesDir == null ? null : NodeModuleUtil.findUpClosestNodeModulesResolveRoot(nodeModulesDir);
      }
      if (withTypes) {
        // Type packages are added from the nearest node_modules directory only, not from the outer
        // ones visited by the loop.
        addTypesForNodeModulesDir(element, result, localNodeModulesDir);
      }
    }
  }

  private static void addNodeModulesContextsFromIndexes(@NotNull Project project,
                                                        @NotNull PsiElement element,
                                                        @NotNull Collection<PsiFileSystemItem> result,
                                                        String firstRefText,
                                                        boolean withTypes) {
    Collection<VirtualFile> files = FilenameIndex
      .getVirtualFilesByName(project, "package.json", GlobalSearchScope.allScope(project));
    // Each package.json whose node_modules directory is found becomes a candidate, still filtered
    // by the dependency check.
    for (VirtualFile file : files) {
      VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(file);
      if (nodeModulesDir != null) {
        doAddNodeModulesContext(nodeModulesDir, file, firstRefText, result, element.getManager());
        if (withTypes) {
          addTypesForNodeModulesDir(element, result, nodeModulesDir);
        }
      }
    }
  }

  /**
   * Adds the global types directory only if it holds an entry named like the first path segment
   * and that entry is indexed as part of a library.
   */
  protected void addGlobalTypesContexts(@NotNull Collection<PsiFileSystemItem> result) {
    final FileReference firstRef = ArrayUtil.getFirstElement(myReferences);
    String firstRefText = firstRef != null ? firstRef.getText() : null;
    if (StringUtil.isEmpty(firstRefText)) {
      return;
    }
    VirtualFile directory = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory();
    if (directory == null || !directory.isValid()) {
      return;
    }
    VirtualFile child = directory.findChild(firstRefText);
    if (child == null) {
      return;
    }
    PsiElement element = getElement();
    ProjectFileIndex index = ProjectFileIndex.getInstance(element.getProject());
    if (index.isInLibrary(child)) {
      PsiDirectory psiDirectory = element.getManager().findDirectory(directory);
      if (psiDirectory != null) {
        result.add(psiDirectory);
      }
    }
  }

  @Nullable
  protected static VirtualFile findUpNodeModules(@NotNull PsiElement element) {
    // Starts from the original file, so it also works for the in-memory copy used during
    // completion, which may have no virtual file of its own.
    final PsiFile currentFile = element.getContainingFile().getOriginalFile();
    VirtualFile virtualFile = currentFile.getVirtualFile();
    return virtualFile != null ? NodeModuleUtil.findUpClosestNodeModulesResolveRoot(virtualFile) : null;
  }

  @Override
  protected final Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
    return new JSDefaultFileReferenceCompletionFilter(getElement());
  }

  private static void doAddNodeModulesContext(@NotNull VirtualFile nodeModulesDir,
                                              @Nullable VirtualFile packageJson,
                                              @NotNull String firstRefPart,
                                              @NotNull Collection<PsiFileSystemItem> result,
                                              @NotNull PsiManager psiManager) {
    final PackageJsonData data = packageJson != null ? PackageJsonUtil.getOrCreateData(packageJson) : null;
    // A package.json that declares the package neither as a scoped dependency nor as a dependency
    // of any type excludes its node_modules directory; when there is no package.json, the
    // directory is always added.
    if (data != null && !data.containsDependencyWithScope(firstRefPart) && !data.isDependencyOfAnyType(firstRefPart)) {
      return;
    }
    final PsiDirectory directory = psiManager.findDirectory(nodeModulesDir);
    if (directory != null) {
      result.add(directory);
    }
  }

  public static void addTypesForNodeModulesDir(@NotNull PsiElement context,
                                               @NotNull Collection<? super PsiFileSystemItem> altResolveModules,
                                               @Nullable VirtualFile nodeModulesDirectories) {
    //types from npm not in package json dependencies
    if (nodeModulesDirectories != null) {
      VirtualFile typesFile = nodeModulesDirectories.findChild("@types");
      if (typesFile != null) {
        PsiDirectory typesModules = context.getManager().findDirectory(typesFile);
        if (typesModules != null) {
          altResolveModules.add(typesModules);
        }
      }
    }
  }

  protected boolean useIncludingFileAsContext() {
    return false;
  }

  /**
   * Default module weight; subclasses can override it to change the weight reported by every
   * reference this set creates.
   */
  protected int getWeight() {
    return JSModuleBaseReference.ModuleTypes.DEFAULT.weight();
  }

  public static boolean isRelative(final String pathString) {
    // Any leading dot counts as relative, so ".hidden" is treated the same as "./hidden".
    return pathString.startsWith(".");
  }
}
