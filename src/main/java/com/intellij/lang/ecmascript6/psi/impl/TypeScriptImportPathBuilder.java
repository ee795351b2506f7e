package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the module paths for an import into TypeScript: like JavaScript, and a package linked
 * into {@code node_modules} that compiles its sources to an output directory is imported through
 * the paths of the compiled files.
 */
public class TypeScriptImportPathBuilder extends JSImportPathBuilder {
  public TypeScriptImportPathBuilder(@NotNull final JSImportPathConfiguration configuration) {
    super(configuration);
  }

  @Override
  public void processModuleNamesWithoutExistingImports(@NotNull final Processor<JSModuleNameInfo> processor) {
    // The node_modules paths come first. A false result means the processor stopped, so no
    // relative or root paths follow.
    if (!processModuleNameUsingNodeModules(processor)) return;
    super.processModuleNamesWithoutExistingImports(processor);
  }

  /**
   * The package itself when its entry (main or types) provides the import, then each directory and
   * file from the package down to the imported file.
   */
  @Override
  protected boolean processModuleUsingNodeModules(@NotNull final Processor<JSModuleNameInfo> processor,
                                                  @NotNull final NodeModuleUtil.NodeModuleStructure structure) {
    final VirtualFile moduleDirectory = structure.moduleDirectory;
    final VirtualFile resolvedModule = checkSymbolAndGetFile(moduleDirectory);
    // The package name comes before the paths inside the package. A stop here skips the hierarchy.
    if (resolvedModule != null && !processor.process(createNodeModuleNameInfo(structure, moduleDirectory, resolvedModule))) {
      return false;
    }
    return processHierarchy(moduleDirectory,
                            (candidate, resolvedCandidate) -> processor.process(createNodeModuleNameInfo(structure, candidate, resolvedCandidate)));
  }

  /**
   * A linked package whose tsconfig compiles {@code rootDir} to {@code outDir} inside the package
   * maps its sources to the compiled paths.
   */
  @Override
  @Nullable
  protected JSSymlinkLinkedProject getLinkedProject(@NotNull final VirtualFile importRoot,
                                                    @Nullable final VirtualFile nodeModules,
                                                    @Nullable final String packageName) {
    final JSSymlinkLinkedProject linkedProject = super.getLinkedProject(importRoot, nodeModules, packageName);
    // Without a symlinked package there is nothing to remap to compiled output.
    if (linkedProject == null) return null;

    final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, myFileToImport);
    // Without a tsconfig, or without both outDir and rootDir in it, sources are imported by their
    // own paths through the plain linked project.
    if (config == null) return linkedProject;
    final String outDirectory = config.getOutDirectory();
    final VirtualFile sourceRoot = config.getRootDirFile();
    if (outDirectory == null || sourceRoot == null) return linkedProject;

    // outDir is resolved against the directory of the tsconfig. It may be written with system
    // separators, so it is normalized to '/' for the VFS lookup.
    final VirtualFile outDir = config.getConfigDirectory().findFileByRelativePath(FileUtil.toSystemIndependentName(outDirectory));
    // The compiled files are reached through the package name, so an output directory that is
    // missing or lies outside the package keeps the plain mapping.
    if (outDir == null || !VfsUtilCore.isAncestor(importRoot, outDir, false)) return linkedProject;

    return new TypeScriptSymlinkLinkedProject(importRoot, linkedProject.getLinkedPackage(), sourceRoot, outDir,
                                              linkedProject.getPackageName());
  }
}
