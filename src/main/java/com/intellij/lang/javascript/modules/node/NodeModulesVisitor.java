/*
 * Decides whether a JavaScript module reference found by the dependencies inspection gets a
 * Node.js module suggester. The base visitor calls createSuggester with the element, its reference
 * info and its resolve results. A suggester is returned only if the file has a virtual file and
 * the element is not wrapped in an AMD definition. In addition, either the file counts as Node
 * code, or it is plain pre-ES6 JavaScript whose first resolve result reports a needs-import
 * problem.
 */
package com.intellij.lang.javascript.modules.node;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.modules.JSBaseModulesDependenciesElementVisitor;
import com.intellij.lang.javascript.modules.JsModulesSuggester;
import com.intellij.lang.javascript.modules.ModuleReferenceInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NodeModulesVisitor extends JSBaseModulesDependenciesElementVisitor {
  NodeModulesVisitor(@NotNull ProblemsHolder holder) {
    super(holder);
  }

  @Override
  protected String getInspectionText() {
    return JSBundle.message("node.js.modules.dependencies.missing.family.name");
  }

  @Override
  protected @Nullable JsModulesSuggester createSuggester(@NotNull PsiElement node,
                                                         @NotNull ModuleReferenceInfo info,
                                                         @NotNull ResolveResult[] resolveResults) {
    VirtualFile vf = node.getContainingFile().getVirtualFile();
    // With no virtual file the Node check cannot run, so no suggester is offered.
    if (vf == null) {
      return null;
    }
    return isAvailableFor(node, vf, resolveResults) ? new NodeJsModulesSuggester(info, node) : null;
  }

  private static boolean isAvailableFor(@NotNull PsiElement node,
                                        @NotNull VirtualFile vf,
                                        @NotNull ResolveResult[] resolveResults) {
    if (NodeModuleUtil.isWrappedInAmdDefinition(node)) return false;
    // For example, an ES6 file outside a Node context fails both branches and gets no suggester,
    // even if an import is needed.
    return NodeModuleUtil.isForNode(node.getProject(), vf) ||
           DialectDetector.isJavaScript(node) && !DialectDetector.isES6(node) && isImportRequired(resolveResults);
  }

  /**
   * Only the first resolve result is checked; an empty array gives false.
   */
  private static boolean isImportRequired(@NotNull ResolveResult[] resolveResults) {
    return resolveResults.length > 0
           && resolveResults[0] instanceof JSResolveResult
           && ((JSResolveResult)resolveResults[0]).getResolveProblemKey() == "javascript.element.need.to.be.imported";
  }
}
