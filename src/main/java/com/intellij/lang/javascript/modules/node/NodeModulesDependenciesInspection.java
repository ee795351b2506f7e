/*
 * Inspection whose checks all come from a NodeModulesVisitor, built fresh for each createVisitor
 * call and reporting into that call's ProblemsHolder.
 */
package com.intellij.lang.javascript.modules.node;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class NodeModulesDependenciesInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new NodeModulesVisitor(holder);
  }

}
