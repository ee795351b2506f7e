/*
 * Stores a bare name and a hint flag, and answers every other question of the reference info with
 * nothing: no parent name, no tail references and no resolved parent, so the name itself is all a
 * module search has to match.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference info for a bare name with no qualifier and no resolve results: a name that some module
 * may export.
 */
public class JSSimpleModuleReferenceInfo implements ModuleReferenceInfo {
  @Nullable private final String myName;
  private final boolean myNeedHint;

  /**
   * With this constructor the hint flag is false.
   */
  public JSSimpleModuleReferenceInfo(@Nullable String name) {
    this(name, false);
  }

  public JSSimpleModuleReferenceInfo(@Nullable String name, boolean needHint) {
    myName = name;
    myNeedHint = needHint;
  }

  @Override
  public boolean needHint() {
    return myNeedHint;
  }

  @Nullable
  @Override
  public String getContextName() {
    return myName;
  }

  @Nullable
  @Override
  public String getParentName() {
    return null;
  }

  @NotNull
  @Override
  public List<JSReferenceExpression> getTailRefs() {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public Collection<PsiElement> getResolvedParent() {
    return Collections.emptyList();
  }

  @Override
  public boolean isAcceptable(@NotNull PsiElement element) {
    // Any element passes, as this info has no qualifier or parent to narrow the candidates with.
    return true;
  }
}
