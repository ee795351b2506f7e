/*
 * Supplies the ES6 flavour of the shared module-dependency visitor: it gives the inspection's
 * display text and decides, per node, whether an ES6ModulesSuggester should propose imports.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ES6ModulesVisitor extends JSBaseModulesDependenciesElementVisitor {
  ES6ModulesVisitor(@NotNull ProblemsHolder holder) {
    super(holder);
  }

  @Override
  protected String getInspectionText() {
    return JSBundle.message("js.inspection.es6.modules.dependencies.family.name");
  }

  @Override
  @Nullable
  protected JsModulesSuggester createSuggester(@NotNull PsiElement node, @NotNull ModuleReferenceInfo moduleReferenceInfo,
                                               @NotNull ResolveResult[] resolveResults) {
    // No suggester, and so no fixes, is created for a node outside ES6 dialect code or for one
    // wrapped in an AMD module definition.
    if (!DialectDetector.isES6(node)) return null;
    return !NodeModuleUtil.isWrappedInAmdDefinition(node) ?
           new ES6ModulesSuggester(moduleReferenceInfo, node) :
           null;
  }
}
