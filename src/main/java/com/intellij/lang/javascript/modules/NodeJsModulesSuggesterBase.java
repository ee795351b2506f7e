/*
 * Shared base for Node.js module suggesters, holding the predefined library files, the reference
 * info and the PSI node, all fixed in the constructor. Subclasses call find to search for modules
 * matching the given resolve results, and isResolvedGlobally checks a result against the same
 * predefined files, so both checks use one file set.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class NodeJsModulesSuggesterBase implements JsModulesSuggester {


  @NotNull
  protected final Set<VirtualFile> myPredefinedFiles;
  @NotNull
  protected final ModuleReferenceInfo myModuleReferenceInfo;
  @NotNull
  protected final PsiElement myNode;

  public NodeJsModulesSuggesterBase(@NotNull ModuleReferenceInfo moduleReferenceInfo, @NotNull PsiElement node) {
    myPredefinedFiles = JsModulesSuggester.getPredefinedLibraries(node);
    myModuleReferenceInfo = moduleReferenceInfo;
    myNode = node;
  }

  @Override
  public boolean isResolvedGlobally(@NotNull ResolveResult result) {
    return NodeModuleUtil.isResolvedGloballyCommonJS(result, myPredefinedFiles);
  }

  @NotNull
  protected List<JSModuleFixDescriptor> find(@NotNull ResolveResult[] resolveResults, boolean onlyCommonJS) {
    // The search starts from the main module root of the node; without one nothing is searched and
    // an empty list is returned.
    VirtualFile containingFile = NodeModuleUtil.getMainModuleRoot(myNode);

    if (containingFile == null) {
      return ContainerUtil.emptyList();
    }

    // The onlyCommonJS flag is passed through unchanged to the searcher, which does the actual
    // module lookup.
    return new NodeJSModulesSearcher(containingFile, myModuleReferenceInfo, myNode, resolveResults, myPredefinedFiles, onlyCommonJS).find();
  }
}
