package com.ixretro.inspectjs;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The visitor of a {@link JavaScriptInspection}: it finds the places to report and registers them
 * with the inspection's wording and fix.
 */
public abstract class BaseInspectionVisitor extends JSElementVisitor {
  /**
   * Set by JavaScriptInspection.createVisitor together with the holder; both must be set before
   * the first registerError.
   */
  private JavaScriptInspection myInspection;
  private ProblemsHolder myHolder;
  private boolean myOnTheFly;

  public void setInspection(@NotNull JavaScriptInspection inspection) {
    myInspection = inspection;
  }

  public void setProblemsHolder(@NotNull ProblemsHolder holder, boolean onTheFly) {
    myHolder = holder;
    myOnTheFly = onTheFly;
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  /**
   * Reports the location; the location itself is the first argument of the error string.
   */
  protected void registerError(@Nullable PsiElement location, Object... args) {
    // A null location, such as a missing name, is skipped without a report.
    if (location == null) return;
    final LocalQuickFix fix = createFix(location);
    // The location is prepended, so args[0] in buildErrorString is always the element, and the
    // caller's arguments start at args[1].
    final String description = myInspection.buildErrorString(ArrayUtil.prepend((Object)location, args));
    // With no fix the problem is registered without one, rather than with a null fix.
    if (fix != null) {
      myHolder.registerProblem(location, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fix);
    }
    else {
      myHolder.registerProblem(location, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }
  }

  /**
   * Reports a function on its name, or on its "function" keyword when it has none.
   */
  protected void registerFunctionError(@NotNull JSFunction function, Object... args) {
    PsiElement location = function.getNameIdentifier();
    if (location == null) {
      final ASTNode keyword = function.getNode().findChildByType(JSTokenTypes.FUNCTION_KEYWORD);
      // Without a keyword token the first child is used; if that is null, registerError skips the
      // report.
      location = keyword != null ? keyword.getPsi() : function.getFirstChild();
    }
    registerError(location, args);
  }

  @Nullable
  private LocalQuickFix createFix(@NotNull PsiElement location) {
    // In batch runs no fix is built when the inspection offers fixes only in the editor.
    if (!myOnTheFly && myInspection.buildQuickFixesOnlyForOnTheFlyErrors()) return null;
    return myInspection.buildFix(location);
  }
}
