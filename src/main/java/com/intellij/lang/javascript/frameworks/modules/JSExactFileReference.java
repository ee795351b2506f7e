/*
 * Resolves a text range of a PSI element to a file or directory by trying a fixed list of
 * candidate paths in order, each optionally with extensions appended. Results are cached through
 * ResolveCache, which calls multiResolveInner. In normal mode a directory found there is replaced
 * by its package main file when the Node module directory processor yields one. Subclasses can
 * switch to directory-only mode, change path lookup or swap the processor. Rebinding rewrites the
 * range to a module name computed by the import path builder.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfigurationImpl;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.PsiFileReference;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExactFileReference extends PsiPolyVariantReferenceBase<PsiElement> implements JSModuleBaseReference, PsiFileReference {
  /**
   * A single static resolver lets ResolveCache key cached results on the reference instance.
   */
  private static final ResolveCache.PolyVariantResolver<JSExactFileReference> RESOLVER = (t, c) -> t.multiResolveInner();
  private final @NotNull Collection<String> myPaths;
  private final @NotNull String[] myExtensions;

  public JSExactFileReference(final @NotNull PsiElement context,
                              final @NotNull TextRange range,
                              final @NotNull Collection<String> filePaths,
                              final @Nullable String[] extensions) {
    // The third argument makes the reference soft, so a path that fails to resolve is not reported
    // as an error.
    super(context, range, true);
    myPaths = filePaths;
    // Null extensions become an empty array, so only the bare paths are tried.
    myExtensions = extensions == null ? ArrayUtilRt.EMPTY_STRING_ARRAY : extensions;
  }

  @Override
  public @NotNull ResolveResult [] multiResolve(boolean incompleteCode) {
    ResolveCache resolveCache = ResolveCache.getInstance(myElement.getProject());
    // Recursion prevention is off; incompleteCode is forwarded to the cache.
    return resolveCache.resolveWithCaching(this, RESOLVER, false, incompleteCode);
  }

  /**
   * Paths are tried in order, and normally the first one that resolves ends the loop. In
   * directory-only mode every resolving path is collected, e.g. paths [a, b] that both exist give
   * one result normally and two in directory-only mode.
   */
  protected @NotNull ResolveResult[] multiResolveInner() {
    final SmartList<PsiElement> result = new SmartList<>();
    for (String path : myPaths) {
      final PsiElement resolvedElement = findFileOrDirectory(getElement(), path, myExtensions);
      if (resolvedElement != null) {
        result.add(resolvedElement);
        if (directoryOnly()) continue;
        break;
      }
    }
    return getResolveResults(result);
  }

  protected @NotNull ResolveResult @NotNull [] getResolveResults(@NotNull List<PsiElement> results) {
    SmartList<ResolveResult> resolveResult = new SmartList<>();
    for (PsiElement result : results) {
      // In normal mode a directory is replaced by its package main file when one is found;
      // otherwise the directory itself becomes the result.
      if (result instanceof PsiDirectory && !directoryOnly()) {
        final ResolveResult[] elements = resolveForNpmPackages(result);
        if (elements != null) {
          ContainerUtil.addAll(resolveResult, elements);
          continue;
        }
      }
      resolveResult.add(new JSResolveResult(result));
    }
    return resolveResult.toArray(ResolveResult.EMPTY_ARRAY);
  }

  protected boolean directoryOnly() {
    return false;
  }

  /**
   * The bare path is used whenever it exists, even as a directory, and extensions are tried only
   * when it does not. The first extension that names a regular file wins, e.g. path /src/a with
   * extensions [.ts, .js] picks /src/a.js when only that file exists.
   */
  protected @Nullable PsiElement findFileOrDirectory(@NotNull PsiElement context,
                                                     final @Nullable String path,
                                                     final @NotNull String[] extensions) {
    if (path == null) return null;
    VirtualFile file = findFileByPath(path);
    if (file == null && extensions.length > 0) {
      for (String extension : extensions) {
        final VirtualFile pathWithExtension = findFileByPath(path + extension);
        if (pathWithExtension != null && !pathWithExtension.isDirectory()) {
          file = pathWithExtension;
          break;
        }
      }
    }
    if (file != null) {
      final PsiManager manager = context.getManager();
      return file.isDirectory() ? manager.findDirectory(file) : manager.findFile(file);
    }
    return null;
  }

  protected VirtualFile findFileByPath(final @NotNull String path) {
    final VirtualFile file = PsiUtilCore.getVirtualFile(myElement);
    // Lookup uses the host file's own file system, falling back to LocalFileSystem when the
    // element has no virtual file.
    VirtualFileSystem fileSystem = file == null ? LocalFileSystem.getInstance() : file.getFileSystem();
    // Separators are normalized to forward slashes before the lookup.
    return fileSystem.findFileByPath(FileUtil.toSystemIndependentName(path));
  }

  protected @Nullable ResolveResult [] resolveForNpmPackages(@NotNull PsiElement result) {
    final ResolveResult resolveResult = resolveForNpmPackages(result, createNodeProcessor());
    return resolveResult == null ? null : new ResolveResult[] { resolveResult };
  }

  public static @Nullable ResolveResult resolveForNpmPackages(@Nullable PsiElement result,
                                                              @NotNull NodeModuleDirectorySearchProcessor processor) {
    // Null and any non-directory element yield null.
    if (!(result instanceof PsiDirectory)) return null;
    final VirtualFile file = ((PsiDirectory)result).getVirtualFile();
    final VirtualFile mainFile = resolveForNpmPackages(file, processor);
    if (mainFile == null) return null;
    final PsiFile mainPsiFile = result.getManager().findFile(mainFile);
    return mainPsiFile == null ? null : new PsiElementResolveResult(mainPsiFile);
  }

  public static VirtualFile resolveForNpmPackages(@NotNull VirtualFile file, @NotNull NodeModuleDirectorySearchProcessor processor) {
    // The directory is loaded as a NODE_MODULES_DIR package; a main file that is itself a
    // directory is not accepted, giving null.
    final ResolvedModuleInfo info = processor.loadDirectory(null, file, ModuleType.NODE_MODULES_DIR, true);
    if (info != null) {
      VirtualFile mainFile = info.getModuleMainFile();
      if (!mainFile.isDirectory()) {
        return mainFile;
      }
    }
    return null;
  }

  @Override
  public PsiElement bindToElement(final @NotNull PsiElement newElement) throws IncorrectOperationException {
    // Each early exit returns newElement without editing. This happens when there is no backing
    // file, when JSFileReference.checkReferencedFileFromNodeModules accepts the target, when the
    // host is invalid, or when no valid module name is built.
    final VirtualFile toBind = PsiUtilCore.getVirtualFile(newElement);
    if (toBind == null) return newElement;
    if (JSFileReference.checkReferencedFileFromNodeModules(newElement)) return newElement;
    final PsiElement context = getElement();
    if (!context.isValid()) return newElement;
    JSImportPathBuilder builder = JSImportPathBuilder.createBuilder(new JSImportPathConfigurationImpl(context, toBind));
    final JSModuleNameInfo name = ES6CreateImportUtil.getExternalFileModuleName(builder);
    if (name == null || !name.isValid()) return newElement;
    // Only this reference's range inside the host is replaced by the new module name.
    return JSReferencePathUpdater.renameWithManipulator(context, getRangeInElement(), name.getModuleName());
  }

  protected NodeModuleDirectorySearchProcessor createNodeProcessor() {
    return NodeModuleDirectorySearchProcessor.PROCESSOR;
  }

  @Override
  public int getWeight() {
    // The weight is always the PATH_MAPPING module type's, whatever paths the reference holds.
    return ModuleTypes.PATH_MAPPING.weight();
  }
}
