/*
 * Defines a JavaScript inspection that, on each inspection pass, builds a new ES6ModulesVisitor
 * bound to that pass's ProblemsHolder; the visitor and its base class do the checking and the
 * reporting.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class ES6ModulesDependenciesInspection extends JSInspection {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new ES6ModulesVisitor(holder);
  }
}
