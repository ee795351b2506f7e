/*
 * Module reference that resolves its canonical text through the Flow config's module resolution
 * and turns each resolved file into a resolve result. Its weight is the one used for JSDoc module
 * references.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.frameworks.modules.JSResolvableModuleReference;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class FlowModuleReference extends JSResolvableModuleReference {

  private final FlowJSConfig myConfig;

  public FlowModuleReference(@NotNull PsiElement element,
                             @NotNull String unquotedEscapedModuleName,
                             int firstIndex,
                             FlowJSConfig config) {
    super(element, unquotedEscapedModuleName, firstIndex);
    myConfig = config;
  }

  @Override
  protected @NotNull ResolveResult[] doResolve(@NotNull PsiElement psiElement) {
    String text = getCanonicalText();
    // Each resolved file is looked up as a PSI file, and files the PSI manager cannot find are
    // dropped, so the array may be empty.
    return StreamEx.of(myConfig.resolveModule(psiElement.getProject(), text))
                   .map(el -> psiElement.getManager().findFile(el))
                   .nonNull()
                   .map(JSResolveResult::new)
                   .toArray(ResolveResult[]::new);
  }

  @Override
  public int getWeight() {
    // Shares its weight with JSDoc module references.
    return JSModuleBaseReference.ModuleTypes.JSDOC_MODULE.weight();
  }
}
