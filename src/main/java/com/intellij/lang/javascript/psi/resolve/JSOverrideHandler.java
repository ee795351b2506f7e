/*
 * Declares one boolean callback that takes a list of JS elements, a PSI node and a method name.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface JSOverrideHandler {
  boolean process(@NotNull final List<? extends JSPsiElementBase> set, final PsiElement node, final String methodName);
}
