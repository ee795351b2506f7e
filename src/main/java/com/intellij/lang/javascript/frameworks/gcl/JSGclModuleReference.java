/*
 * Resolves the last dotted segment of a module name string to the goog.module declarations
 * recorded in JSGclModulesIndex. doResolve queries the index with the reference's qualified name,
 * within the element's resolve scope. For each matching literal it prefers the first implicit
 * element declared there under that name, and falls back to the literal itself. If the index gives
 * no matches, resolution is left to the base reference-set element.
 */
package com.intellij.lang.javascript.frameworks.gcl;

import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSReferenceSet;
import com.intellij.lang.javascript.psi.impl.JSReferenceSetElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSGclModuleReference extends JSReferenceSetElement {
  public JSGclModuleReference(JSReferenceSet bodyElement, String inBodyText, int inBodyIndex) {
    // The range starts at inBodyIndex and spans the segment text; index 4 with text "c" gives the
    // range 4 to 5.
    super(bodyElement, inBodyText, new TextRange(inBodyIndex, inBodyIndex + inBodyText.length()));
  }

  @NotNull
  @Override
  protected ResolveResult[] doResolve() {
    // The qualified name is the key under which JSGclIndexingHandler recorded the module.
    final String moduleName = getQualifiedName().getQualifiedName();
    final GlobalSearchScope scope = getElement().getResolveScope();
    final List<ResolveResult> results = ContainerUtil.newSmartList();
    StubIndex.getInstance().processElements(JSGclModulesIndex.KEY, moduleName, getElement().getProject(), scope, JSLiteralExpression.class,
                                            element -> {
                                              // Lets a cancelled operation stop the index scan
                                              // between matching literals.
                                              ProgressManager.checkCanceled();
                                              List<JSImplicitElement> implicitElements = element.findElementsByQualifiedName(moduleName);
                                              // When the literal holds several implicit elements
                                              // with this name, only the first is used.
                                              PsiElement resultElement = ContainerUtil.getFirstItem(implicitElements);
                                              if (resultElement == null) {
                                                resultElement = element;
                                              }
                                              results.add(new JSResolveResult(resultElement));
                                              // Returning true keeps the scan going, so every
                                              // indexed declaration in scope becomes a result.
                                              return true;
                                            });

    // With no indexed match, resolution falls back to the base class instead of returning an empty
    // array.
    return results.isEmpty() ? super.doResolve() : results.toArray(ResolveResult.EMPTY_ARRAY);
  }
}
