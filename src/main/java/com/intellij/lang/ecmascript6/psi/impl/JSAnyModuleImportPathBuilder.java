package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the module paths for an import into JavaScript: the package name and the paths inside
 * the package when the file is in {@code node_modules}, then the relative and root paths.
 */
public class JSAnyModuleImportPathBuilder extends JSImportPathBuilder {
  public JSAnyModuleImportPathBuilder(@NotNull final JSImportPathConfiguration configuration) {
    super(configuration);
  }

  @Override
  public void processModuleNamesWithoutExistingImports(@NotNull final Processor<JSModuleNameInfo> processor) {
    // The node_modules paths come first. A false result means the processor asked to stop, so the
    // relative and root paths of the base class are then not offered.
    if (!processModuleNameUsingNodeModules(processor)) return;
    super.processModuleNamesWithoutExistingImports(processor);
  }

  /**
   * The package itself when its main file provides the import, then each directory and file from
   * the package down to the imported file.
   */
  @Override
  protected boolean processModuleUsingNodeModules(@NotNull final Processor<JSModuleNameInfo> processor,
                                                  @NotNull final NodeModuleUtil.NodeModuleStructure structure) {
    final VirtualFile moduleDirectory = structure.moduleDirectory;
    final VirtualFile resolvedModule = checkSymbolAndGetFile(moduleDirectory);
    // The bare package name is offered before any path inside the package. A stop here skips the
    // whole hierarchy.
    if (resolvedModule != null && !processor.process(createNodeModuleNameInfo(structure, moduleDirectory, resolvedModule))) {
      return false;
    }
    return processHierarchy(moduleDirectory,
                            (candidate, resolvedCandidate) -> processor.process(createNodeModuleNameInfo(structure, candidate, resolvedCandidate)));
  }
}
