/*
 * Reports a local variable whose only use is as the bare value of the return or throw statement
 * right after its declaration. The visitor checks each var statement declaring one local,
 * initialised variable and asks findSingleExitUsage for that exit reference; when it finds one,
 * the variable's name identifier is reported. The fix calls findSingleExitUsage again when it
 * runs, so code edited since the report is checked anew. It then puts a copy of the initializer in
 * place of the reference and deletes the declaration.
 */
package com.ixretro.inspectjs.dataflow;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.ixretro.inspectjs.BaseInspectionVisitor;
import com.ixretro.inspectjs.InspectionJSFix;
import com.ixretro.inspectjs.JSGroupNames;
import com.ixretro.inspectjs.JavaScriptInspection;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports a local variable that is returned or thrown by the statement right after its declaration
 * and used nowhere else, as in "var result = compute(); return result;". The fix returns (or
 * throws) the initializer directly.
 */
public class UnnecessaryLocalVariableJSInspection extends JavaScriptInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return "Redundant local variable";
  }

  @Override
  @NotNull
  public String getGroupDisplayName() {
    return JSGroupNames.DATA_FLOW_GROUP_NAME;
  }

  @Override
  @NotNull
  protected String buildErrorString(Object... args) {
    // The text ignores args; #ref is filled in with the reported element's text by the problem
    // descriptor.
    return "Local variable '#ref' is redundant";
  }

  @Override
  protected InspectionJSFix buildFix(PsiElement location) {
    // The fix keeps no state: it finds the variable from the descriptor, so a new instance per
    // problem is enough.
    return new Fix();
  }

  @Override
  protected boolean buildQuickFixesOnlyForOnTheFlyErrors() {
    // In batch runs the variable is still reported, but createFix in the base visitor returns null
    // and no fix is offered.
    return true;
  }

  @Override
  public BaseInspectionVisitor buildVisitor() {
    return new Visitor();
  }

  private static class Visitor extends BaseInspectionVisitor {
    @Override
    public void visitJSVarStatement(@NotNull JSVarStatement statement) {
      super.visitJSVarStatement(statement);
      final JSVariable[] variables = statement.getVariables();
      // Only a statement declaring exactly one variable with a value qualifies.
      if (variables.length != 1) return;
      final JSVariable variable = variables[0];
      if (!variable.isLocal() || variable.getInitializer() == null) return;
      if (findSingleExitUsage(variable) != null) {
        // The fix walks up from this identifier to find the variable; registerError skips a null
        // identifier.
        registerError(variable.getNameIdentifier());
      }
    }
  }

  /**
   * The reference to the variable that is the whole value of the return or throw statement
   * following its declaration, when it is the variable's only reference; otherwise null.
   */
  @Nullable
  static JSReferenceExpression findSingleExitUsage(@NotNull JSVariable variable) {
    final JSVarStatement statement = variable.getStatement();
    if (statement == null) return null;
    // For "var r = f(); return r;" this is the return statement, the next JSStatement sibling of
    // the declaration.
    final JSStatement next = PsiTreeUtil.getNextSiblingOfType(statement, JSStatement.class);
    final JSExpression exitValue = next instanceof JSReturnStatement ? ((JSReturnStatement)next).getExpression() :
                                   next instanceof JSThrowStatement ? ((JSThrowStatement)next).getExpression() : null;
    // Values such as "return r.x" or "return r + 1" fail here, because the whole value must be a
    // single reference.
    if (!(exitValue instanceof JSReferenceExpression)) return null;
    final JSReferenceExpression reference = (JSReferenceExpression)exitValue;
    // A qualified name such as this.r, or a name that resolves to some other declaration, is
    // rejected.
    if (reference.getQualifier() != null || reference.resolve() != variable) return null;

    // References are counted in the nearest enclosing function, or in the whole file when the
    // declaration is at top level.
    final PsiElement scope = PsiTreeUtil.getParentOfType(statement, JSFunction.class);
    final PsiElement searchScope = scope != null ? scope : statement.getContainingFile();
    final String name = variable.getName();
    // The name is compared as text before resolve is called, so only references with the same name
    // get resolved.
    final List<JSReferenceExpression> usages = SyntaxTraverser.psiTraverser(searchScope)
      .filter(JSReferenceExpression.class)
      .filter(ref -> ref.getQualifier() == null && name != null && name.equals(ref.getReferenceName()) && ref.resolve() == variable)
      .toList();
    // The exit reference lies inside the search scope and passes every filter, so a count of one
    // means it is the only reference.
    return usages.size() == 1 ? reference : null;
  }

  /**
   * Puts the variable's initializer into the return or throw statement and removes the declaration.
   */
  public static class Fix extends InspectionJSFix {
    @Override
    @NotNull
    public String getFamilyName() {
      return "Inline redundant variable";
    }

    @Override
    protected void doFix(Project project, ProblemDescriptor descriptor) throws IncorrectOperationException {
      // The descriptor holds the name identifier, and the JSVariable around it is the reported
      // variable.
      final JSVariable variable = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), JSVariable.class);
      if (variable == null) return;
      final JSExpression initializer = variable.getInitializer();
      final JSReferenceExpression usage = findSingleExitUsage(variable);
      final JSVarStatement statement = variable.getStatement();
      // If any of these is null, the code has changed since the report, and nothing is done.
      if (initializer == null || usage == null || statement == null) return;
      // The copy is taken while the declaration still exists; the original initializer is removed
      // with the statement on the next line.
      JSChangeUtil.replaceExpression(usage, (JSExpression)initializer.copy());
      statement.delete();
    }
  }
}
