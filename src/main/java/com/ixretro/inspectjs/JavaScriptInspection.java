package com.ixretro.inspectjs;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the code inspections that report through a {@link BaseInspectionVisitor}: the visitor
 * registers an element, and the inspection words the problem ({@link #buildErrorString}) and offers
 * its fix ({@link #buildFix}).
 */
public abstract class JavaScriptInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    // A new visitor per call, so each session gets its own holder and on-the-fly flag.
    BaseInspectionVisitor visitor = buildVisitor();
    visitor.setInspection(this);
    // The flag decides later whether fixes are built for batch runs.
    visitor.setProblemsHolder(holder, myOnTheFly);
    return visitor;
  }

  public abstract BaseInspectionVisitor buildVisitor();

  /**
   * The problem text for a registered element; args[0] is the element the problem is shown on,
   * followed by any arguments the visitor passed.
   */
  @NotNull
  protected abstract String buildErrorString(Object... args);

  /**
   * The fix for the problem at location, or null when there is none.
   */
  @Nullable
  protected InspectionJSFix buildFix(PsiElement location) {
    // By default no fix is offered.
    return null;
  }

  /**
   * True when the fix is offered only in the editor, not in batch runs.
   */
  protected boolean buildQuickFixesOnlyForOnTheFlyErrors() {
    return false;
  }
}
