/*
 * Contributes module references inside JavaScript hosts for modules named in JSDoc comments. Text
 * is resolved through CommonJSUtil's JSDoc module lookup, and the weight comes from the
 * JSDOC_MODULE module type.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class JSDocModuleReferenceContributor extends JSResolvableModuleReferenceContributor {

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    return DialectDetector.isJavaScript(host);
  }

  @Override
  protected @NotNull ResolveResult @NotNull [] resolveElement(@NotNull PsiElement element, @NotNull String text) {
    // The elements found for the JSDoc module text are converted to resolve results in one step.
    final Collection<PsiElement> resolveResult = CommonJSUtil.resolveJSDocCommentModules(element, text);
    return JSResolveResult.toResolveResults(resolveResult);
  }

  @Override
  public int getDefaultWeight() {
    return JSModuleBaseReference.ModuleTypes.JSDOC_MODULE.weight();
  }

}
