/*
 * Visitor that reports missing AMD dependencies, with the problem text "Missing AMD module
 * dependency", and supplies the AMD suggester that the base visitor uses to find fixes.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.frameworks.amd.JSAmdUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AmdModulesVisitor extends JSBaseModulesDependenciesElementVisitor {
  AmdModulesVisitor(ProblemsHolder holder) {
    super(holder);
  }

  @Override
  protected String getInspectionText() {
    return "Missing AMD module dependency";
  }

  @Nullable
  @Override
  protected JsModulesSuggester createSuggester(@NotNull final PsiElement node, @NotNull final ModuleReferenceInfo info, @NotNull final ResolveResult[] resolveResults) {
    // Returns no suggester, and so no fixes, when the file is not browser code or when the
    // reference has no wrapping AMD define or require call.
    if (!isForBrowser(node.getProject(), node.getContainingFile().getVirtualFile())) {
      return null;
    }

    final JSAmdUtil.AmdLoaderCallOnPointers definition = JSAmdUtil.getCachedWrappingAmdDefinition(node);
    return definition == null ? null : new AmdJsModulesSuggester(info, node, definition.toCall());
  }
}
