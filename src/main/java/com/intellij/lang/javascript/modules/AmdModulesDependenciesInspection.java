/*
 * Registers a JavaScript inspection whose checks are all made by an AmdModulesVisitor that reports
 * into the session's problems holder.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class AmdModulesDependenciesInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new AmdModulesVisitor(holder);
  }
}
