/*
 * Lists the module names under which a TypeScript declaration can be imported from a node module,
 * and reports each one to a caller-supplied processor. Resolved targets are accepted only when
 * they are definition files, and a false return from the processor stops the walk and is passed
 * back up. Candidates under a module come from the module directory itself, then its sorted
 * children, then processHierarchy. One visited set links these three steps, so a file handled
 * earlier is skipped later.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptInES6ImportPathBuilder extends JSImportPathBuilder {

  public TypeScriptInES6ImportPathBuilder(@NotNull JSImportPathConfiguration configuration) {
    super(configuration);
  }

  protected boolean processForNodeModuleCandidate(@NotNull Processor<JSModuleNameInfo> processor,
                                                  @NotNull NodeModuleUtil.NodeModuleStructure structure,
                                                  @NotNull VirtualFile moduleCandidate,
                                                  @NotNull Set<VirtualFile> visited) {
    // The file being imported is not reported here; returning true lets the search go on.
    if (moduleCandidate.equals(myFileToImport)) {
      return true;
    }
    final VirtualFile resolvedCandidate = checkSymbolAndGetFile(moduleCandidate);
    // A null result means this candidate gives no name, but the search still goes on.
    if (resolvedCandidate == null) {
      return true;
    }
    return processForResolvedNodeModuleCandidate(processor, structure, moduleCandidate, resolvedCandidate, visited);
  }

  protected boolean processForResolvedNodeModuleCandidate(@NotNull Processor<JSModuleNameInfo> processor,
                                                          @NotNull NodeModuleUtil.NodeModuleStructure structure,
                                                          @NotNull VirtualFile moduleCandidate,
                                                          @NotNull VirtualFile resolvedCandidate,
                                                          @NotNull Set<VirtualFile> visited) {
    if (isAcceptableNodeModuleFile(resolvedCandidate)) {
      // Marks the resolved file so that processHierarchy later skips it as a candidate.
      visited.add(resolvedCandidate);
      if (!processor.process(createNodeModuleNameInfo(structure, moduleCandidate, resolvedCandidate))) {
        return false;
      }
    }
    return true;
  }

  @Contract("null -> false")
  protected static boolean isAcceptableNodeModuleFile(@Nullable VirtualFile resolvedCandidate) {
    if (resolvedCandidate == null) return false;
    return TypeScriptUtil.isDefinitionFile(resolvedCandidate);
  }

  @Override
  public void processModuleNamesWithoutExistingImports(@NotNull Processor<JSModuleNameInfo> processor) {
    // Node-module names come first; if the processor has already stopped, the inherited names are
    // never computed.
    if (!processModuleNameUsingNodeModules(processor)) return;
    super.processModuleNamesWithoutExistingImports(processor);
  }

  @Override
  protected boolean processModuleUsingNodeModules(@NotNull Processor<JSModuleNameInfo> processor,
                                                  @NotNull NodeModuleUtil.NodeModuleStructure nodeModuleStructure) {
    VirtualFile moduleDirectory = nodeModuleStructure.moduleDirectory;
    Set<VirtualFile> visited = new THashSet<>();
    if (!processForNodeModuleCandidate(processor, nodeModuleStructure, moduleDirectory, visited)) {
      return false;
    }
    // Children are scanned only when a specific element is being imported and the imported file is
    // not directly inside this module directory.
    if (myElementToImport != null && !moduleDirectory.equals(myFileToImport.getParent())) {
      VirtualFile[] files = moduleDirectory.getChildren();
      // files before directories, then by name
      ContainerUtil.sort(files, Comparator.comparing(VirtualFile::isDirectory)
        .thenComparing((Function<VirtualFile, String>)VirtualFile::getName));
      for (VirtualFile candidate : files) {
        // The type test runs before visited.add, so other kinds of file are never marked as
        // visited.
        if ((candidate.isDirectory() || TypeScriptUtil.isDefinitionFile(candidate)) &&
            visited.add(candidate) &&
            !processForNodeModuleCandidate(processor, nodeModuleStructure, candidate, visited)) {
          return false;
        }
      }
    }

    return processHierarchy(moduleDirectory, (candidate, resolvedCandidate) -> {
      if (!visited.add(candidate)) return true;
      // The imported file itself is reported as its own resolved target, without the
      // definition-file check.
      if (!myFileToImport.equals(candidate)) {
        return processForResolvedNodeModuleCandidate(processor, nodeModuleStructure, candidate, resolvedCandidate, visited);
      }
      else {
        return processor.process(createNodeModuleNameInfo(nodeModuleStructure, candidate, candidate));
      }
    });
  }
}
