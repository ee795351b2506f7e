/*
 * Declares the block-scope redeclaration inspection, reported at error level by default.
 * SHORT_NAME holds the short name derived from this class. createVisitor returns a fresh
 * JSElementVisitor with no overrides and never passes the holder to it.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.UnfairLocalInspectionTool;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementVisitor;

import org.jetbrains.annotations.NotNull;

public class JSRedeclarationOfBlockScopeInspection extends JSInspection implements UnfairLocalInspectionTool {

  public static final String SHORT_NAME = calcShortNameFromClass(JSRedeclarationOfBlockScopeInspection.class);

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.duplicate.block.scope.inspection.name");
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor();
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.ERROR;
  }
}
