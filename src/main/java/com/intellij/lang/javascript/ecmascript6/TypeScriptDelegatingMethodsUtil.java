package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds delegating functions: a function whose body passes its own parameters on to another
 * function, such as {@code function f(a, b) { return g(a, b); }}. When the two parameter lists
 * drift apart, one can be changed after the other.
 */
public final class TypeScriptDelegatingMethodsUtil {
  private TypeScriptDelegatingMethodsUtil() {
  }

  public interface DelegationCandidateProcessor {
    void process(@NotNull JSReferenceExpression methodExpression,
                 @NotNull JSFunction container,
                 @NotNull JSFunction candidateFunction,
                 @NotNull JSParameterList parameterList,
                 @NotNull JSParameterList candidateFunctionParameterList);
  }

  /**
   * Passes the call to the processor when it is made from a function to another one, with both
   * functions and their parameter lists.
   *
   * @param onlyWholeBody whether the call must be the only statement of the calling function, as in a
   *                      plain delegating function
   */
  public static void processDelegationCandidates(@NotNull JSCallExpression call,
                                                 @NotNull DelegationCandidateProcessor processor,
                                                 boolean onlyWholeBody) {
    JSExpression methodExpression = call.getMethodExpression();
    // A callee that is not a reference has nothing to resolve to a function.
    if (!(methodExpression instanceof JSReferenceExpression)) return;
    // The nearest enclosing function is the caller; a call outside any function is never a
    // candidate.
    JSFunction container = PsiTreeUtil.getParentOfType(call, JSFunction.class);
    if (container == null) return;
    // The body check needs no resolving, so it comes before the resolve below.
    if (onlyWholeBody && !isWholeBody(call, container)) return;
    JSParameterList parameterList = container.getParameterList();
    if (parameterList == null) return;

    // Only the first result that is another function with a parameter list is passed on, so the
    // processor runs at most once per call.
    for (ResolveResult result : ((JSReferenceExpression)methodExpression).multiResolve(false)) {
      PsiElement element = result.getElement();
      // A function calling itself does not delegate, so the container is skipped.
      if (!(element instanceof JSFunction) || element == container) continue;
      JSFunction candidate = (JSFunction)element;
      JSParameterList candidateParameterList = candidate.getParameterList();
      if (candidateParameterList == null) continue;
      processor.process((JSReferenceExpression)methodExpression, container, candidate, parameterList, candidateParameterList);
      return;
    }
  }

  /**
   * The function whose parameters the other one should take over: the called function when it has
   * parameters the call does not pass, or else the calling function when it has parameters it does
   * not pass on (then {@code invertedOrder} is set). Null when the lists already agree, or when the
   * call passes something other than the caller's parameters and {@code strict} is set.
   */
  @Nullable
  public static JSFunction getMethodToTakeParametersFrom(@NotNull JSReferenceExpression methodExpression,
                                                         @NotNull JSFunction container,
                                                         @NotNull JSFunction candidateFunction,
                                                         @NotNull JSParameterList parameterList,
                                                         @NotNull JSParameterList candidateFunctionParameterList,
                                                         @NotNull Ref<Boolean> invertedOrder,
                                                         boolean strict) {
    PsiElement parent = methodExpression.getParent();
    if (!(parent instanceof JSCallExpression)) return null;
    JSExpression[] arguments = ((JSCallExpression)parent).getArguments();
    JSParameter[] parameters = parameterList.getParameterVariables();
    JSParameter[] candidateParameters = candidateFunctionParameterList.getParameterVariables();

    // Counts the arguments that name a parameter of the caller; passing the same parameter twice
    // counts twice.
    int passed = 0;
    for (JSExpression argument : arguments) {
      if (isParameterReference(argument, parameters)) {
        passed++;
      }
      else if (strict) {
        return null;
      }
    }

    // This check comes first: the callee wins when it has more parameters than the call passes.
    // For f(a) { g(a); } with g(a, b), 2 > 1 gives g.
    if (candidateParameters.length > arguments.length) {
      invertedOrder.set(false);
      return candidateFunction;
    }
    // Otherwise the caller wins when it keeps parameters back. For f(a, b) { g(a); } with g(a), 1
    // is not > 1, but 2 > 1 gives f.
    if (parameters.length > passed) {
      invertedOrder.set(true);
      return container;
    }
    return null;
  }

  private static boolean isParameterReference(@NotNull JSExpression argument, @NotNull JSParameter[] parameters) {
    // Only a bare name counts; "this.a" or "o.a" does not, even when the last name equals a
    // parameter.
    if (!(argument instanceof JSReferenceExpression) || ((JSReferenceExpression)argument).getQualifier() != null) return false;
    String name = ((JSReferenceExpression)argument).getReferenceName();
    if (name == null) return false;
    for (JSParameter parameter : parameters) {
      if (name.equals(parameter.getName())) return true;
    }
    return false;
  }

  private static boolean isWholeBody(@NotNull JSCallExpression call, @NotNull JSFunction container) {
    PsiElement statement = call.getParent();
    // The call must be the whole statement ("return g(a);" or "g(a);"), not part of a larger
    // expression such as "return g(a) + 1;".
    if (!(statement instanceof JSReturnStatement || statement instanceof JSExpressionStatement)) return false;
    PsiElement block = statement.getParent();
    // The block must be the body of the caller itself, not a nested block; an arrow function with
    // an expression body fails here.
    if (!(block instanceof JSBlockStatement) || block.getParent() != container) return false;
    JSStatement[] statements = ((JSBlockStatement)block).getStatements();
    return statements.length == 1 && statements[0] == statement;
  }
}
