package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports local variables and local functions that are never referenced, and parameters that are
 * never referenced and are followed only by such parameters (leading ones keep the positions of
 * the used ones).
 */
public class JSUnusedLocalSymbolsInspection extends JSInspection {
  @Override
  @NotNull
  public String getDisplayName() {
    return "Unused local symbol";
  }

  /**
   * The problem text for an unused element, e.g. "Unused local variable #ref"; "#ref" stands for
   * the highlighted name.
   */
  @NotNull
  public static String unusedMessage(@NotNull PsiElement element) {
    return "Unused " + new JSNamedElementPresenter(element).describeElementKind() + " #ref";
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSVariable(@NotNull JSVariable variable) {
        if (variable instanceof JSParameter) {
          checkParameter((JSParameter)variable, holder);
          return;
        }
        // Globals, fields and other non-local variables are not checked here.
        if (!variable.isLocal()) return;
        // Variables declared in a for-in or for-of head take the iterated values and cannot go.
        final JSVarStatement statement = variable.getStatement();
        if (statement != null && statement.getParent() instanceof JSForInStatement) return;
        if (isUnused(variable, variable.getDeclarationScope())) report(variable, holder);
      }

      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction function) {
        // Calls super so the function's contents are still visited.
        super.visitJSFunctionDeclaration(function);
        // Only functions declared in a block of another function are local; methods are not.
        final JSFunction outer = PsiTreeUtil.getParentOfType(function, JSFunction.class);
        // The search covers the whole outer function because a declared function can be called
        // anywhere in it, even before the declaration.
        if (outer != null && function.getParent() instanceof JSBlockStatement && isUnused(function, outer)) report(function, holder);
      }
    };
  }

  private static void checkParameter(@NotNull JSParameter parameter, @NotNull ProblemsHolder holder) {
    final JSFunction function = PsiTreeUtil.getParentOfType(parameter, JSFunction.class);
    // Without a body (a declaration or signature) a parameter is only a description.
    if (function == null || function.getBlock() == null && !(function instanceof JSFunctionExpression)) return;
    // Functions reading "arguments" may use every parameter by position.
    if (function.isReferencesArguments()) return;
    final JSParameter[] parameters = function.getParameterVariables();
    final int index = Arrays.asList(parameters).indexOf(parameter);
    // A parameter that is not in the function's own list is not reported.
    if (index < 0) return;
    // Checks this parameter and every one after it. For f(a, b, c) with only b used, c is
    // reported, and a is not because b follows it.
    for (int i = index; i < parameters.length; i++) {
      // a parameter property (public p, readonly r) is a field of the class, used through this
      if (TypeScriptPsiUtil.isFieldParameter(parameters[i]) || !isUnused(parameters[i], function)) return;
    }
    report(parameter, holder);
  }

  private static void report(@NotNull JSNamedElement element, @NotNull ProblemsHolder holder) {
    final PsiElement nameIdentifier = element.getNameIdentifier();
    // With no name to highlight, nothing is reported.
    if (nameIdentifier == null) return;
    final JSRemoveElementLocalQuickFix fix =
      new JSRemoveElementLocalQuickFix(new JSNamedElementPresenter(element).describeWithShortName());
    // The fix gets the name identifier, and JSRemoveElementLocalQuickFix climbs from it to the
    // declaration.
    fix.registerElementRefForFix(nameIdentifier, null);
    holder.registerProblem(nameIdentifier, unusedMessage(element), ProblemHighlightType.LIKE_UNUSED_SYMBOL, fix);
  }

  /**
   * True when no reference in the scope resolves to the element.
   */
  private static boolean isUnused(@NotNull JSNamedElement element, @Nullable PsiElement scope) {
    final String name = element.getName();
    // An element with no name or no scope counts as used, so it is never reported.
    if (name == null || scope == null) return false;
    final PsiElement nameIdentifier = element.getNameIdentifier();
    for (JSReferenceExpression reference : SyntaxTraverser.psiTraverser(scope).filter(JSReferenceExpression.class)) {
      // Cheap textual checks come before resolving: the declaration's own name, qualified
      // references like "o.x" and other names are skipped.
      if (reference == nameIdentifier || reference.getQualifier() != null || !name.equals(reference.getReferenceName())) continue;
      // Resolving tells apart a shadowing declaration with the same name, so a reference to that
      // one does not count as a use.
      if (reference.isReferenceTo(element)) return false;
    }
    return true;
  }
}
