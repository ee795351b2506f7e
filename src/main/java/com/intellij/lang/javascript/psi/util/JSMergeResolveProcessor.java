/*
 * Collects every element whose name matches during a resolve walk, as long as all of them share
 * the enclosing scope of the first match. Definition expressions are kept only when
 * includeDefinitions is set. Once a match is recorded, execute returns false for an element from
 * any other scope, which stops the walk, so the results come from one scope only.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMergeResolveProcessor extends JSResolveProcessorBase {
  @NotNull
  private final String myName;
  private final boolean myIncludeDefinitions;
  @NotNull
  private final List<PsiElement> myResults = ContainerUtil.newSmartList();
  @Nullable
  private PsiElement myScope = null;

  public JSMergeResolveProcessor(@NotNull String name, boolean includeDefinitions) {
    super(name);
    myName = name;
    myIncludeDefinitions = includeDefinitions;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    if (!checkScope(element)) {
      return false;
    }

    // The scope test runs before the name test, so even an element with a different name from a
    // foreign scope ends the walk once a result exists.
    if ((myIncludeDefinitions || !(element instanceof JSDefinitionExpression)) && JSFindFirstResolveProcessor.checkName(element, myName)) {
      myResults.add(element);
    }
    return true;
  }

  public boolean checkScope(@NotNull PsiElement element) {
    // Before the first match every scope is accepted, so the first match fixes the scope for the
    // rest of the walk.
    if (myResults.isEmpty()) return true;

    // The scope is computed once from the first result and cached; results only grow, so the first
    // result never changes.
    if (myScope == null) myScope = JSStubBasedPsiTreeUtil
      .getContextOfType(myResults.get(0), JSTreeUtil.ScopeTypesHolder.SCOPE_TYPES, true);

    return myScope == JSStubBasedPsiTreeUtil.getContextOfType(element, JSTreeUtil.ScopeTypesHolder.SCOPE_TYPES, true);
  }

  @NotNull
  public List<PsiElement> getResults() {
    return myResults;
  }

}
