/*
 * Offers an "introduce local variable" intention for a JavaScript expression at the caret or
 * selection. isAvailable locates a candidate with findExpression, filters it through
 * isGenerallyApplicable and isApplicableExpression, and limits expressions that carry injected
 * language fragments to a caret at their edges. invoke repeats the same search without
 * re-checking, so it relies on isAvailable having accepted the same caret and selection state. It
 * then selects the expression's text range and passes the editor to JSIntroduceVariableHandler,
 * which works on that selection. startInWriteAction returns false, so the selection change runs in
 * its own write action.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.ide.DataManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.refactoring.introduceVariable.JSIntroduceVariableHandler;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIntroduceVariableIntention extends BaseElementAtCaretIntentionAction {

  public JSIntroduceVariableIntention() {
    setText(JSBundle.message("javascript.introduce.variable.title.local"));
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("javascript.introduce.variable.title.local");
  }

  /**
   * True when element's nearest enclosing function lies strictly inside otherElement, so element
   * belongs to a nested function body rather than to otherElement's own context; false when
   * element is in no function at all.
   */
  private static boolean isInNestedContext(@NotNull PsiElement element, @NotNull PsiElement otherElement) {
    JSFunctionItem parentFunc = PsiTreeUtil.getParentOfType(element, JSFunctionItem.class);
    return parentFunc != null && PsiTreeUtil.isAncestor(otherElement, parentFunc, true);
  }

  @Contract("null -> false")
  private static boolean isApplicableExpression(@Nullable JSExpression expr) {
    // Assignments are never offered. Neither is an expression that is the controlling expression
    // of an if, switch, loop or with statement.
    if (expr == null || expr instanceof JSAssignmentExpression) return false;
    PsiElement parent = expr.getParent();
    if (parent instanceof JSIfStatement && ((JSIfStatement)parent).getCondition() == expr) {
      return false;
    }
    if (parent instanceof JSSwitchStatement && ((JSSwitchStatement)parent).getSwitchExpression() == expr) {
      return false;
    }
    if (parent instanceof JSLoopStatement && ((JSLoopStatement)parent).getCondition() == expr) {
      return false;
    }
    if (parent instanceof JSWithStatement && ((JSWithStatement)parent).getExpression() == expr) {
      return false;
    }
    if (parent instanceof JSImportStatement) return false;
    if (parent instanceof JSTypeDeclaration) return false;
    // Expressions in a dialect the detector reports as OTHER are rejected.
    if (DialectDetector.dialectOfElement(expr) == DialectOptionHolder.OTHER) return false;

    // The expression must sit somewhere inside a statement; getParentOfType is strict, so the
    // expression itself does not count.
    return PsiTreeUtil.getParentOfType(expr, JSStatement.class) != null;
  }

  @Nullable
  private static JSExpression findExpression(@NotNull PsiElement element, boolean hasSelection) {
    // With the caret on a semicolon, as in "foo()^;", the search starts from the sibling before
    // it.
    if (PsiUtilCore.getElementType(element) == JSTokenTypes.SEMICOLON) {
      element = element.getPrevSibling();
    }
    else if (element instanceof PsiWhiteSpace) {
      final String text = element.getText();
      // Whitespace that spans a line break yields nothing. Single-line whitespace counts only
      // right after an expression statement, and the search then starts from that statement's last
      // child.
      if (text.contains("\n")) return null;

      // check for end of expression statement
      final PsiElement prevSibling = element.getPrevSibling();

      if (!(prevSibling instanceof JSExpressionStatement)) return null;
      element = prevSibling.getLastChild();
    }

    final JSArgumentList list = PsiTreeUtil.getParentOfType(element, JSArgumentList.class);
    // The caret is between the parentheses of a call in the same function context. A caret inside
    // a function nested within the argument list is still allowed.
    if (list != null && !isInNestedContext(element, list)) {
      // calling context: "foo(^)"
      return null;
    }
    final JSCallExpression callExpr = PsiTreeUtil.getParentOfType(element, JSCallExpression.class);
    if (callExpr != null && !isInNestedContext(element, callExpr)) {
      PsiElement parent = callExpr.getParent();
      if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == callExpr) {
        return null; // "foo(1,2,3).prop"
      }
    }
    final JSReferenceExpression ref = PsiTreeUtil.getParentOfType(element, JSReferenceExpression.class);
    if (ref != null) {
      // A reference in a type position is never extracted.
      if (JSResolveUtil.isExprInTypeContext(ref)) {
        return null;
      }
      final PsiElement parent = ref.getParent();
      if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == callExpr) {
        return null; // new C().call()
      }
    }

    // Walks outward through enclosing expressions, starting with element itself and stopping at
    // the file. With a selection, the innermost expression that passes isBadExpressionStatement is
    // returned at once. Without one, possibleExpression is overwritten on each match, so the
    // outermost match reached wins.
    JSExpression expr = PsiTreeUtil.getContextOfType(element, JSExpression.class, false, JSFile.class);
    JSExpression possibleExpression = null;
    while (expr != null) {
      // An expression directly under a qualified named element ends the search with no result.
      if (expr.getParent() instanceof JSQualifiedNamedElement) return null;
      if (JSInheritedLanguagesHelper.isBadExpressionStatement(expr)) {
        if (hasSelection) {
          return expr;
        }
        else {
          possibleExpression = expr;
        }
      }
      final JSExpression nextExpr = PsiTreeUtil.getContextOfType(expr, JSExpression.class);
      // The walk never climbs into a function expression, nor out of a function that is nested
      // inside the next enclosing expression. The chosen expression therefore stays within one
      // function body.
      if (nextExpr instanceof JSFunctionExpression || nextExpr != null && isInNestedContext(expr, nextExpr)) {
        break;
      }
      expr = nextExpr;
    }
    if (possibleExpression != null) {
      return possibleExpression;
    }
    // Fallback when the walk found nothing: use the whole expression of the enclosing expression
    // statement, if it passes the same check.
    final JSExpressionStatement stmt = PsiTreeUtil.getContextOfType(element, JSExpressionStatement.class);
    if (stmt == null) return null;
    final JSExpression statementExpression = stmt.getExpression();
    if (statementExpression != null && JSInheritedLanguagesHelper.isBadExpressionStatement(statementExpression)) {
      return statementExpression;
    }
    return null;
  }


  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    SelectionModel selModel = editor.getSelectionModel();
    final JSExpression expression = findExpression(element, selModel.hasSelection());
    if (!isGenerallyApplicable(selModel, expression)) return false;

    // The contract of isGenerallyApplicable guarantees a non-null expression here. If no injected
    // fragments are attached to it, the intention is offered.
    List<Pair<PsiElement, TextRange>> injections = InjectedLanguageManager.getInstance(project).getInjectedPsiFiles(expression);
    if (injections == null || injections.isEmpty()) return true;

    TextRange expressionRange = expression.getTextRange();
    int offset = editor.getCaretModel().getOffset();
    // With injected fragments, the intention is offered only when the caret sits exactly at the
    // expression's start or end offset, not inside its text.
    return offset == expressionRange.getStartOffset() || offset == expressionRange.getEndOffset();
  }

  @Contract("_, null -> false")
  private static boolean isGenerallyApplicable(SelectionModel selection, JSExpression expression) {
    if (!isApplicableExpression(expression)) return false;

    TextRange expressionTextRange = expression.getTextRange();
    // A selection strictly inside a literal, such as "ell" in 'hello', is rejected. With no
    // selection, both ends equal the caret offset, so a caret strictly inside a literal is
    // rejected too.
    if (expression instanceof JSLiteralExpression && selection.getSelectionStart() > expressionTextRange.getStartOffset() &&
        selection.getSelectionEnd() < expressionTextRange.getEndOffset()) { // disable partial literal selection
      return false;
    }
    // A TypeScript function that has overloads, that is, more than one signature counting its
    // implementation, is not offered.
    if (expression instanceof TypeScriptFunction && TypeScriptPsiUtil.getAllOverloadsWithImplementation(((TypeScriptFunction)expression)).size() > 1) {
      return false;
    }
    if (expression instanceof JSFunctionExpression || expression instanceof JSClassExpression) {
      int selectionStart = selection.getSelectionStart();
      int selectionEnd = selection.getSelectionEnd();
      // For a function or class expression and a bare caret inside it, the intention is offered
      // only when the caret is on its single function or class keyword. A caret in the body of
      // "function () {}" is rejected.
      if (selectionStart == selectionEnd && expression.getTextRange().contains(selectionStart)) {
        ASTNode[] children = expression.getNode()
          .getChildren(TokenSet.create(JSTokenTypes.FUNCTION_KEYWORD, JSTokenTypes.CLASS_KEYWORD));
        if (children.length == 1 && !children[0].getTextRange().contains(selectionStart)) {
          return false;
        }
      }
    }
    PsiElement parent = expression.getParent();
    // An expression that is already a variable's direct child, such as its initializer, is not
    // extracted again.
    if (parent instanceof JSVariable) return false;
    JSType type = JSResolveUtil.getExpressionJSType(expression);
    // An expression whose inferred type is void, such as a call to a function that returns
    // nothing, has no value to store.
    if (type instanceof JSVoidType) {
      return false;
    }

    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    final JSExpression expression = findExpression(element, editor.getSelectionModel().hasSelection());
    assert expression != null;
    final TextRange range = expression.getTextRange();
    // The handler reads the editor selection, so the whole expression is selected first, replacing
    // any partial selection.
    ApplicationManager.getApplication().runWriteAction((Runnable)() -> editor.getSelectionModel().setSelection(range.getStartOffset(), range.getEndOffset()));
    DataContext dataContext = DataManager.getInstance().getDataContext(editor.getComponent());
    new JSIntroduceVariableHandler().invoke(project, editor, element.getContainingFile(), dataContext);
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
