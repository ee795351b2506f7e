/*
 * Flags `await` uses inside async functions that add nothing, and offers quick fixes that rewrite
 * them. The visitor checks each async function that has no decorator call named with the "Catch"
 * prefix, and makes two passes over its body that skip nested functions. The first pass looks at
 * every await and reports awaits on single-argument Promise.resolve or Promise.reject calls, await
 * chains, and awaits of primitive, record or array-typed values. The second pass looks at return
 * statements outside try blocks and reports `return await` on values the type check says need no
 * await. Each problem carries a SimplifyAwaitFix or its subclass UnwrapAwaitFix, which rebuilds
 * the expression or return statement from text. The myReportForPromises option makes
 * shouldDropAwait accept every value, including promises.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.util.ObjectUtils;

import java.util.Objects;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6RedundantAwaitInspection extends JSInspection {
  /**
   * Names of the Promise static methods that reportUnneededAwait matches on a call's method
   * expression.
   */
  private static final String RESOLVE = "resolve";
  private static final String REJECT = "reject";

  /**
   * A function whose decorator call name starts with this prefix is exempt from every report; see
   * isCatchDecorator.
   */
  private static final String CATCH_DECORATOR_PREFIX = "Catch";
  /**
   * Public so the options panel can bind its checkbox by the field name string passed in
   * createOptionsPanel, so renaming the field means changing that string too. When true,
   * shouldDropAwait returns true for any value, so awaits of promises are reported as well.
   */
  public boolean myReportForPromises = false;

  @Override
  protected @NotNull PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder,
                                                     @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public boolean visitAsFunction(JSFunction function) {
        // Returning super's result keeps the default visiting, so a nested function gets its own
        // call here; that is why both passes in report skip nested functions.
        if (ES6PsiUtil.isAsyncContext(function)) {
          report(function);
        }
        return super.visitAsFunction(function);
      }

      private void report(JSFunction f) {
        final JSAttributeList list = f.getAttributeList();
        if (list != null) {
          ES6Decorator[] decorators = list.getDecorators();
          for (ES6Decorator decorator : decorators) {
            // One matching decorator is enough to suppress all reports for this function.
            if (isCatchDecorator(decorator)) return;
          }
        }

        // The first pass visits every prefix expression and return statement, nested functions
        // excluded. Inside reportUnneededAwait it reacts only to await forms.
        SyntaxTraverser.psiTraverser(f).forceIgnore(Conditions.instanceOf(JSFunction.class))
          .filter(Conditions.instanceOf(JSPrefixExpression.class, JSReturnStatement.class))
          .forEach(e -> reportUnneededAwait(e, e instanceof JSReturnStatement ? ((JSReturnStatement)e).getExpression()
                                                                              : ((JSPrefixExpression)e).getExpression(), holder));

        // The second pass only looks at return statements. A try block is ignored together with
        // its subtree because a `return await` there lets the try's catch or finally see a
        // rejection.
        SyntaxTraverser.psiTraverser(f)
          // functions can be inside the async function
          .forceIgnore(Conditions.instanceOf(JSFunction.class))
          // return statements inside a try block are not tail calls
          .forceIgnore(e -> isTryBlockBody(e))
          .filter(JSReturnStatement.class)
          .forEach(s -> {
            JSExpression expression = s.getExpression();
            if (isAwaitExpression(expression)) {
              final JSExpression innerExpression = ((JSPrefixExpression)expression).getExpression();
              // For example, `return await 42` gives the fix `return 42;`. Unknown, `any` and
              // promise-like types are only reported here when the option is on.
              if (shouldDropAwait(innerExpression)) {
                holder.registerProblem(s,
                                       JSBundle.message("js.await.promise.return.await.inspection"),
                                       new UnwrapAwaitFix(expression, false));
              }
              else if (isAwaitExpression(innerExpression)) {
                reportTrivialRedundantAwait(expression, expression, holder);
              }
            }
          });
      }

      private boolean isCatchDecorator(ES6Decorator decorator) {
        JSExpression expression = decorator.getExpression();
        if (!(expression instanceof JSCallExpression)) return false;
        JSExpression methodExpression = ((JSCallExpression)expression).getMethodExpression();
        if (!(methodExpression instanceof JSReferenceExpression)) return false;

        String referenceName = ((JSReferenceExpression)methodExpression).getReferenceName();
        // Only call decorators qualify, because a bare decorator expression is not a
        // JSCallExpression; for example `@CatchErrors()` matches.
        return referenceName != null && referenceName.startsWith(CATCH_DECORATOR_PREFIX);
      }
    };
  }

  /**
   * Unknown or `any` types give false, so an await is never dropped on a guess. A number-typed
   * value gives true and a Promise-typed value gives false.
   */
  private boolean shouldDropAwait(JSExpression expression) {
    if (myReportForPromises) return true;
    JSType type = JSResolveUtil.getExpressionJSType(expression);
    if (type == null || JSTypeUtils.isAnyType(type)) return false;
    return !JSTypeUtils.isPromiseLikeType(type);
  }

  @Override
  public @Nullable JComponent createOptionsPanel() {
    return createSingleCheckboxOptionsPanelWithHint(JSBundle.message("es6.redundant.await.report.for.promises"),
                                                    JSBundle.message("es6.redundant.await.report.for.promises.hint"),
                                                    "myReportForPromises");
  }

  /**
   * True only for the try block itself, not for catch or finally blocks, so returns in those
   * blocks are still checked.
   */
  private static boolean isTryBlockBody(PsiElement e) {
    if (!(e instanceof JSStatement)) return false;
    PsiElement parent = e.getParent();
    return parent instanceof JSTryStatement && ((JSTryStatement)parent).getStatement() == e;
  }

  private static boolean isAwaitExpression(PsiElement node) {
    return node instanceof JSPrefixExpression && ((JSPrefixExpression)node).getOperationSign() == JSTokenTypes.AWAIT_KEYWORD;
  }

  /**
   * The node is the visited element and the expression is its operand. The first two checks
   * discard anything that is not an await.
   */
  private void reportUnneededAwait(PsiElement node, JSExpression expression, @NotNull ProblemsHolder holder) {
    if (node instanceof JSReturnStatement && !isAwaitExpression(((JSReturnStatement)node).getExpression())) {
      return;
    }
    if (node instanceof JSPrefixExpression && !isAwaitExpression(node)) {
      return;
    }
    // Moving to the return statement makes the highlight cover the whole `return await ...`
    // statement.
    if (isAwaitExpression(node) && node.getParent() instanceof JSReturnStatement) {
      node = node.getParent();
    }
    expression = JSUtils.unparenthesize(expression);
    if (expression instanceof JSCallExpression) {
      final JSExpression methodExpression = ((JSCallExpression)expression).getMethodExpression();
      final JSExpression @NotNull [] arguments = ((JSCallExpression)expression).getArguments();
      // With the option off, `await Promise.resolve(p)` passes this check when p is number-typed
      // but not when p is Promise-typed.
      if (arguments.length == 1 && (myReportForPromises || shouldDropAwait(arguments[0]))) {
        if (JSSymbolUtil.isAccurateReferenceExpressionName(methodExpression, "Promise", RESOLVE)) {
          holder.registerProblem(node,
                                 JSBundle.message("js.await.promise.resolve.inspection"),
                                 new SimplifyAwaitFix(expression, shouldAwait(expression, arguments[0]), false));
        }
        else if (JSSymbolUtil.isAccurateReferenceExpressionName(methodExpression, "Promise", REJECT) && isReturned(expression)) {
          holder.registerProblem(node,
                                 JSBundle.message("js.await.promise.reject.inspection"),
                                 new SimplifyAwaitFix(expression, shouldAwait(expression, arguments[0]), true));
        }
      }
    }
    else if (isAwaitExpression(expression)) {
      PsiElement parent = expression.getParent();
      // An await chain is reported once, at its outermost await. Inner awaits have an await
      // grandparent and are skipped, and chains sitting right under a return are left to the
      // second pass in report.
      if (!(isAwaitExpression(parent.getParent()) || skipAwaitsUp(parent) instanceof JSReturnStatement)) {
        reportTrivialRedundantAwait(node, expression, holder);
      }
    }
    else if (expression != null && isAwaitExpression(expression.getParent()) && isTrivialType(expression)) {
      holder.registerProblem(node,
                             JSBundle.message("js.await.promise.trivial.await.inspection"),
                             new UnwrapAwaitFix(expression.getParent(), false));
    }
  }

  private void reportTrivialRedundantAwait(PsiElement node, JSExpression expression, @NotNull ProblemsHolder holder) {
    JSExpression unwrapped = unwrapAwaits(expression);
    boolean isTrivial = isTrivialType(unwrapped);
    // `await await 5` is trivial, and its fix yields `5`. `await await load()` keeps one await,
    // and its fix yields `await load()`.
    holder.registerProblem(node,
                           isTrivial
                           ? JSBundle.message("js.await.promise.trivial.await.inspection")
                           : JSBundle.message("js.await.promise.double.await.inspection"),
                            new UnwrapAwaitFix(expression, !isTrivial || !shouldDropAwait(unwrapped)));
  }

  /**
   * Climbs out of an await chain and returns the first ancestor that is not an await, or the
   * element itself if it is not an await.
   */
  private static PsiElement skipAwaitsUp(PsiElement element) {
    while (isAwaitExpression(element)) {
      element = element.getParent();
    }
    return element;
  }

  /**
   * Returns the innermost operand of an await chain, or null if an await in the chain has no
   * operand.
   */
  private static @Nullable JSExpression unwrapAwaits(JSExpression element) {
    while (isAwaitExpression(element)) {
      element = ((JSPrefixExpression)element).getExpression();
    }
    return element;
  }

  /**
   * One enclosing await is skipped, so both `return Promise.reject(e)` and `return await
   * Promise.reject(e)` count as returned.
   */
  private static boolean isReturned(PsiElement expression) {
    PsiElement parent = expression.getParent();
    if (isAwaitExpression(parent)) {
      expression = parent;
      parent = parent.getParent();
    }
    return parent instanceof JSReturnStatement && ((JSReturnStatement)parent).getExpression() == expression;
  }

  /**
   * `const v = await Promise.resolve(load())` becomes `await load()`, while `return await
   * Promise.resolve(load())` becomes `return load()`.
   */
  private static boolean shouldAwait(JSExpression callExpression, JSExpression argument) {
    return !isReturned(callExpression) && !isTrivialType(argument);
  }

  private static boolean isTrivialType(JSExpression argument) {
    JSType type = JSResolveUtil.getExpressionJSType(argument);
    // Primitive, record and array-like types count as values that need no awaiting.
    return type instanceof JSPrimitiveType || type instanceof JSRecordType || JSTypeUtils.isArrayLikeType(type);
  }

  /**
   * The start element is an await expression. getArgument strips every await level, so the fix
   * rebuilds from the innermost operand and adds one await back only when shouldAwait is set.
   */
  public static class UnwrapAwaitFix extends SimplifyAwaitFix {

    protected UnwrapAwaitFix(@NotNull PsiElement element, boolean shouldAwait) {
      super(element, shouldAwait, false);
    }

    @Override
    protected @Nullable PsiElement getArgument(PsiElement element) {
      return unwrapAwaits((JSExpression)element);
    }
  }

  public static class SimplifyAwaitFix extends LocalQuickFixOnPsiElement {
    private final boolean myShouldAwait;
    /**
     * Set only for Promise.reject. It makes the new text start with "throw" and stops invoke from
     * adding "return".
     */
    private final boolean myShouldThrow;

    protected SimplifyAwaitFix(@NotNull PsiElement element, boolean shouldAwait, boolean shouldThrow) {
      super(element);
      myShouldAwait = shouldAwait;
      myShouldThrow = shouldThrow;
    }

    @Override
    public @NotNull String getText() {
      return JSBundle.message("js.await.promise.resolve.fix", tryGetExpressionText());
    }

    /**
     * Builds the preview text for the fix name. It adds "return " only when the start element sits
     * directly in a return, which holds for UnwrapAwaitFix on `return await x` but not for a
     * Promise call under an await.
     */
    private @NotNull String tryGetExpressionText() {
      final PsiElement element = getStartElement();
      PsiElement argument = getArgument(element);
      if (argument == null) {
        // Used when the start element is not a single-argument call.
        return "simplified expression";
      }

      String prefix = getExpressionPrefix();
      if (!myShouldThrow && element.getParent() instanceof JSReturnStatement) {
        prefix = "return " + prefix;
      }
      return prefix + argument.getText();
    }

    private @NotNull String getExpressionPrefix() {
      // Both flags are never set together here: a reject fix is only created for returned calls,
      // and for those shouldAwait is false.
      return myShouldAwait ? "await " : myShouldThrow ? "throw " : "";
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file,
                       @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      // Finds the node to replace: the enclosing await if there is one, then the return statement
      // around it. For example, `return await Promise.resolve(x)` climbs from the call to the
      // await to the return.
      final PsiElement element = getStartElement();
      PsiElement parent = element.getParent();
      if (!isAwaitExpression(parent)) {
        parent = element;
      }
      if (parent.getParent() instanceof JSReturnStatement) {
        parent = parent.getParent();
      }
      String prefix = getExpressionPrefix();
      if (parent instanceof JSExpression) {
        // getArgument must not be null here; requireNonNull throws if it is.
        final JSExpression newExpression = JSPsiElementFactory.createJSExpression(prefix + Objects.requireNonNull(getArgument(element)).getText(),
                                                                                  element);
        ((JSExpression)parent).replace(newExpression);
      }
      else {
        // Reached only when the climb ended at a return statement. The whole statement is rebuilt,
        // ending with the semicolon chosen by the code style settings.
        assert parent instanceof JSReturnStatement;
        if (!myShouldThrow) prefix = "return " + prefix;
        final JSStatement newStatement =
          JSPsiElementFactory.createJSStatement(prefix + Objects.requireNonNull(getArgument(element)).getText() + JSCodeStyleSettings.getSemicolon(element), element);
        parent.replace(newStatement);
      }
    }

    /**
     * Only a call with exactly one argument yields an argument; any other shape gives null.
     */
    protected @Nullable PsiElement getArgument(PsiElement element) {
      JSCallExpression callExpression = ObjectUtils.tryCast(element, JSCallExpression.class);
      if (callExpression == null) return null;
      JSExpression[] arguments = callExpression.getArguments();
      return arguments.length == 1 ? arguments[0] : null;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return "Replace redundant await";
    }
  }
}
