/*
 * Reports JavaScript calls whose value is a promise when that value is thrown away as a bare
 * statement or used directly as a condition, and offers a quick fix that appends a then call in
 * the statement case. The visitor walks the whole file once. It skips the subtrees of async
 * functions and of unqualified test, it, context and describe calls, and checks every other call
 * expression it reaches. A call is reported only when its dialect, position, callee form,
 * evaluated type and enclosing function all pass. The type test requires every evaluated type to
 * be promise-like itself or to resolve only to classes whose hierarchy contains PromiseLike.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIgnoredPromiseFromCallInspection extends JSInspection {

  /**
   * Unqualified calls with these names are treated as test blocks, and everything inside them,
   * callbacks included, is left out of the traversal.
   */
  private static final Set<String> TEST_NAMES = ContainerUtil.set("test", "it", "context", "describe");
  /**
   * Methods that already consume a promise; a statement such as p.catch(handler); is therefore not
   * reported.
   */
  private static final Set<String> PROMISE_CHAIN_CALLS = ContainerUtil.set("then", "catch", "finally");

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    JSElementVisitor visitor = new JSElementVisitor() {

      @Override
      public void visitJSFile(final JSFile file) {
        // forceIgnore drops the matching element together with its subtree, so calls nested in an
        // async function or a test callback never reach validateCall.
        SyntaxTraverser.psiTraverser(file)
          .forceIgnore(e -> e instanceof JSFunction && isAsyncFunction((JSFunction)e))
          .forceIgnore(e -> isPossiblyTestCall(e))
          .filter(JSCallExpression.class).forEach(this::validateCall);
      }

      private boolean isPossiblyTestCall(PsiElement e) {
        if (!(e instanceof JSCallExpression)) return false;
        // Only a bare name counts: describe(...) matches, but suite.describe(...) or
        // (getSuite())(...) does not.
        JSReferenceExpression reference = ObjectUtils.tryCast(((JSCallExpression)e).getMethodExpression(), JSReferenceExpression.class);
        if (reference == null || reference.getQualifier() != null) return false;
        return TEST_NAMES.contains(reference.getReferenceName());
      }

      // The cheap syntactic checks run first, so the type evaluation in returnsPromiseType only
      // happens for calls in a reportable position with a named callee.
      private void validateCall(@NotNull JSCallExpression node) {
        DialectOptionHolder optionHolder = DialectDetector.dialectOfElement(node);
        // Calls whose dialect cannot be detected, or whose dialect is flagged ECMA4, are never
        // checked.
        if (optionHolder == null || optionHolder.isECMA4) return;

        PositionKind positionKind = getPositionKind(node);
        if (positionKind == PositionKind.Unsuitable) return;

        JSReferenceExpression referenceExpression = ObjectUtils.tryCast(node.getMethodExpression(), JSReferenceExpression.class);
        // Only named callees such as foo() or a.foo() are checked; a callee like (f || g)() is
        // skipped.
        if (referenceExpression == null) return;

        String referenceName = referenceExpression.getReferenceName();

        if (!returnsPromiseType(node)) return;
        // The chain-method exemption applies to statements only, so if (p.then(f)) is still
        // reported in the value-expected form.
        if (positionKind == PositionKind.Statement && PROMISE_CHAIN_CALLS.contains(referenceName)) return; // do not warn for reference.catch() and similar

        PsiElement referenceNameElement = referenceExpression.getReferenceNameElement();
        if (referenceNameElement == null) return;

        // Only the nearest enclosing function is examined; a call at file top level has no owner
        // and is not exempted.
        JSFunction ownerFunction = PsiTreeUtil.getParentOfType(node, JSFunction.class);
        if (isAsyncFunction(ownerFunction)) return;

        if (positionKind == PositionKind.Statement) {
          // Only the statement form gets the quick fix; the condition form is reported without
          // one.
          holder.registerProblem(referenceNameElement, JSBundle.message("js.inspection.promise.ignored.problem.descriptor", referenceName), new AddThenFix(node));
        }
        else if (positionKind == PositionKind.ValueExpected){
          holder.registerProblem(referenceNameElement, JSBundle.message("js.inspection.promise.value.expected.problem.descriptor", referenceName));
        }
      }
    };

    return visitor;
  }

  @Contract("null -> false")
  public static boolean isAsyncFunction(@Nullable JSFunction expression) {
    JSAttributeList attributeList = expression == null ? null : expression.getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.ASYNC);
  }

  /**
   * Maps every evaluation result to its type. A null result or an empty list returns false, so
   * calls of unknown type are not reported. Every type must qualify: if evaluation yields two
   * types and only one is promise-like, the call is not reported.
   */
  private static boolean returnsPromiseType(@NotNull JSExpression expression) {
    final JSTypeEvaluationResult resolveResult = JSTypeEvaluator.getExpressionType(expression);
    final List<JSType> types = resolveResult != null
                               ? ContainerUtil.map(resolveResult.getResults(), r -> r.getType())
                               : ContainerUtil.emptyList();
    // empty types mean we cannot decide for certain

    return !types.isEmpty() && ContainerUtil.and(types, (JSType type) ->
      JSTypeUtils.isExactlyPromiseLikeType(type) || implementsPromiseLike(type));
  }

  /**
   * Resolves the type to its declaring elements. Each one must be a JSClass that reaches
   * PromiseLike; a non-class element becomes null and fails, so an empty or mixed resolution
   * returns false.
   */
  private static boolean implementsPromiseLike(@Nullable JSType expressionType) {
    Collection<? extends PsiElement> resolvedTypes = TypeScriptTypeParser.resolveElementsByType(expressionType);
    return !resolvedTypes.isEmpty()
           && ContainerUtil.and(resolvedTypes, element -> implementsPromiseLike(element instanceof JSClass ? (JSClass)element : null));
  }

  private static boolean implementsPromiseLike(@Nullable JSClass resolvedClass) {
    if (resolvedClass == null) return false;

    Ref<Boolean> implementationFound = new Ref<>(false);

    // The match is by simple name only, so any class named PromiseLike in the hierarchy counts.
    // The lambda cannot assign a local, so the Ref carries the result out, and returning false
    // stops the walk at the first match.
    JSClassUtils.processClassesInHierarchy(resolvedClass, true, (aClass, substitutor, fromImplements) -> {
      if ("PromiseLike".equals(aClass.getName())) {
        implementationFound.set(true);
        return false;
      }
      return true;
    });

    return implementationFound.get();
  }

  private static PositionKind getPositionKind(@NotNull JSCallExpression call) {
    // Parentheses around the call are skipped, so (load()); is still a Statement.
    PsiElement parent = JSUtils.getParentSkipParentheses(call);
    if (parent instanceof JSExpressionStatement) return PositionKind.Statement;
    // The call must be the condition itself; a call nested deeper in the condition, as in if
    // (!load()), falls through to Unsuitable.
    if (parent instanceof JSConditionOwner && ((JSConditionOwner)parent).getCondition() == call) return  PositionKind.ValueExpected;
    return PositionKind.Unsuitable;
  }

  private enum PositionKind {
    Statement, // e.g. reference();
    ValueExpected, // e.g. if (reference()) { ... }
    Unsuitable // any other position, e.g. foo(reference());
  }

  /**
   * Rewrites the reported call into call.then(r => r), then deletes the arrow body so the caret
   * sits where the handler body goes.
   */
  private static class AddThenFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private AddThenFix(JSCallExpression node) {
      super(node);
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("js.add.then.fix");
    }

    @NotNull
    @Override
    public String getText() {
      return JSBundle.message("js.add.then.fix");
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The fix works by moving the caret, so without an editor nothing is changed.
      if (editor == null) return;

      JSCallExpression element = (JSCallExpression)startElement;
      // The copy returned by replace is the node now in the tree; later steps work on it, not on
      // the detached original. For example load() becomes load().then(r => r).
      JSCallExpression newElement = (JSCallExpression)element.replace(JSPsiElementFactory.createJSExpression(element.getText() + ".then(r => r)", element));
      // The first argument is the arrow function generated just above.
      JSFunctionExpression argument = (JSFunctionExpression)newElement.getArguments()[0];
      JSExpression expression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(argument);
      assert expression != null;
      // The offset is read before deletion, since the expression node is gone afterwards.
      int offset = expression.getTextOffset();
      expression.delete();
      // Pending PSI changes must be flushed into the document and the document unblocked before
      // its text can be edited directly below.
      PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
      // put a space after the arrow and place the caret where the removed return expression was
      editor.getDocument().insertString(offset - 1, " ");
      editor.getCaretModel().moveToOffset(offset);
    }
  }
}
