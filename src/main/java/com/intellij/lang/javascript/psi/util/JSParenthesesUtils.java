/*
 * Ranks JavaScript and TypeScript expressions by precedence level, where a lower number binds
 * tighter, and uses the rank to decide when parentheses can be dropped or must be added.
 * getPrecedence maps expression kinds to levels and uses a static operator table for binary
 * expressions. removeParentheses rebuilds an expression's text recursively from its parts and asks
 * canRemoveParentheses, which compares the parent's level with the inner expression's level, about
 * each parenthesized part. getParenthesized and needsParenthesis use the same levels to decide
 * whether an expression needs wrapping in a given context.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSTypePredicateImpl;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptAsExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for generating and manipulating parentheses.
 */
public class JSParenthesesUtils {
  /**
   * Only static members are used, so no instance is ever created.
   */
  private JSParenthesesUtils() {
  }

  /**
   * Shares level 0 with literals, so a parenthesized expression ranks as tight as a literal.
   */
  private static final int PARENTHESIZED_PRECEDENCE = 0;

  /**
   * Comparisons rely only on order: a larger value binds more loosely, so a child with a smaller
   * value than its parent needs no parentheses.
   */
  public static final int LITERAL_PRECEDENCE = 0;
  public static final int METHOD_CALL_PRECEDENCE = 1;
  public static final int POSTFIX_PRECEDENCE = 2;
  public static final int PREFIX_PRECEDENCE = 3;
  public static final int TYPE_CAST_PRECEDENCE = 4;
  public static final int EXPONENTIATION_PRECEDENCE = 5;
  public static final int MULTIPLICATIVE_PRECEDENCE = 6;
  private static final int ADDITIVE_PRECEDENCE = 7;
  public static final int SHIFT_PRECEDENCE = 8;
  private static final int RELATIONAL_PRECEDENCE = 9;
  private static final int EQUALITY_PRECEDENCE = 10;
  private static final int BINARY_AND_PRECEDENCE = 11;
  private static final int BINARY_XOR_PRECEDENCE = 12;
  private static final int BINARY_OR_PRECEDENCE = 13;
  public static final int AND_PRECEDENCE = 14;
  public static final int OR_PRECEDENCE = 15;
  public static final int CONDITIONAL_PRECEDENCE = 16;
  private static final int ASSIGNMENT_PRECEDENCE = 17;

  /**
   * Used only as the initial capacity of the operator table.
   */
  private static final int NUM_PRECEDENCES = 18;

  /**
   * Operator tokens missing from this table fall back to the assignment level in
   * precedenceForBinaryOperator.
   */
  private static final Map<IElementType, Integer> s_binaryOperatorPrecedence = new HashMap<IElementType, Integer>(NUM_PRECEDENCES);

  static {
    s_binaryOperatorPrecedence.put(JSTokenTypes.PLUS, ADDITIVE_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.MINUS, ADDITIVE_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.MULT, MULTIPLICATIVE_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.DIV, MULTIPLICATIVE_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.PERC, MULTIPLICATIVE_PRECEDENCE);
    // Exponentiation sits one level tighter than multiplication, so "a * b ** c" needs no
    // parentheses around "b ** c".
    s_binaryOperatorPrecedence.put(JSTokenTypes.MULTMULT, EXPONENTIATION_PRECEDENCE);

    s_binaryOperatorPrecedence.put(JSTokenTypes.ANDAND, AND_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.OROR, OR_PRECEDENCE);
    // Nullish coalescing shares the logical-or level, so "a ?? b" ranks exactly like "a || b".
    s_binaryOperatorPrecedence.put(JSTokenTypes.QUEST_QUEST, OR_PRECEDENCE);

    s_binaryOperatorPrecedence.put(JSTokenTypes.AND, BINARY_AND_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.OR, BINARY_OR_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.XOR, BINARY_XOR_PRECEDENCE);

    s_binaryOperatorPrecedence.put(JSTokenTypes.LTLT, SHIFT_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.GTGT, SHIFT_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.GTGTGT, SHIFT_PRECEDENCE);

    s_binaryOperatorPrecedence.put(JSTokenTypes.GT, RELATIONAL_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.GE, RELATIONAL_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.LT, RELATIONAL_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.LE, RELATIONAL_PRECEDENCE);

    s_binaryOperatorPrecedence.put(JSTokenTypes.EQEQ, EQUALITY_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.EQEQEQ, EQUALITY_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.NE, EQUALITY_PRECEDENCE);
    s_binaryOperatorPrecedence.put(JSTokenTypes.NEQEQ, EQUALITY_PRECEDENCE);
  }

  /**
   * Kinds not listed here, such as function expressions, get -1, which ranks tighter than any real
   * level; callers that compare levels handle function expressions separately.
   */
  public static int getPrecedence(JSExpression exp) {
    if (exp instanceof JSThisExpression ||
        exp instanceof JSLiteralExpression ||
        exp instanceof JSObjectLiteralExpression ||
        exp instanceof JSArrayLiteralExpression ||
        exp instanceof JSIndexedPropertyAccessExpression) {
      return LITERAL_PRECEDENCE;
    }
    else if (exp instanceof JSReferenceExpression) {
      // A bare name "a" ranks as a literal, while a qualified "a.b" ranks with calls at level 1.
      final boolean hasQualifier = ((JSReferenceExpression) exp).getQualifier() != null;
      return hasQualifier ? METHOD_CALL_PRECEDENCE : LITERAL_PRECEDENCE;
    }
    else if (exp instanceof JSCallExpression || exp instanceof ES6TaggedTemplateExpression) {
      return METHOD_CALL_PRECEDENCE;
    }
    else if (exp instanceof JSPrefixExpression) {
      return PREFIX_PRECEDENCE;
    }
    else if (exp instanceof JSPostfixExpression) {
      return POSTFIX_PRECEDENCE;
    }
    else if (exp instanceof TypeScriptCastExpression) {
      // A TypeScript "x as T" ranks with relational operators at 9, while other casts rank at 4.
      if (exp instanceof TypeScriptAsExpression) return RELATIONAL_PRECEDENCE;
      return TYPE_CAST_PRECEDENCE;
    }
    else if (exp instanceof JSAssignmentExpression || exp instanceof JSYieldExpression) {
      return ASSIGNMENT_PRECEDENCE;
    }
    else if (exp instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExp = (JSBinaryExpression) exp;
      final IElementType sign = binaryExp.getOperationSign();
      return precedenceForBinaryOperator(sign);
    }
    else if (exp instanceof JSConditionalExpression) {
      return CONDITIONAL_PRECEDENCE;
    }
    else if (exp instanceof JSParenthesizedExpression) {
      return PARENTHESIZED_PRECEDENCE;
    }
    return -1;
  }

  /**
   * Any operator token missing from the table gets the loosest level, 17, so comparisons tend to
   * keep parentheses around it.
   */
  private static int precedenceForBinaryOperator(IElementType sign) {
    if (s_binaryOperatorPrecedence.containsKey(sign)) {
      return s_binaryOperatorPrecedence.get(sign);
    }
    else {
      return ASSIGNMENT_PRECEDENCE;
    }
  }

  /**
   * "((( expression )))" is "expression"
   */
  @Nullable
  public static JSExpression stripParentheses(@Nullable JSExpression exp) {
    return JSUtils.unparenthesize(exp);
  }

  /**
   * The text is rebuilt from parts rather than edited, so spacing is normalized: binary and
   * conditional operators get single spaces, and list elements are joined by a bare comma. Kinds
   * with no case here keep their original text.
   */
  public static String removeParentheses(@Nullable JSExpression expression) {
    if (expression instanceof JSCallExpression) {
      return removeParensFromFunctionCallExpression((JSCallExpression) expression);
    }
    else if (expression instanceof ES6TaggedTemplateExpression) {
      return removeParensFromTaggedTemplateExpression((ES6TaggedTemplateExpression) expression);
    }
    else if (expression instanceof JSReferenceExpression) {
      return removeParensFromReferenceExpression((JSReferenceExpression) expression);
    }
    else if (expression instanceof JSAssignmentExpression) {
      return removeParensFromBinaryExpression((JSAssignmentExpression) expression);
    }
    else if (expression instanceof JSArrayLiteralExpression) {
      return removeParensFromArrayLiteralExpression((JSArrayLiteralExpression) expression);
    }
    else if (expression instanceof JSPrefixExpression) {
      return removeParensFromPrefixExpression((JSPrefixExpression) expression);
    }
    else if (expression instanceof JSPostfixExpression) {
      return removeParensFromPostfixExpression((JSPostfixExpression) expression);
    }
    else if (expression instanceof JSBinaryExpression) {
      return removeParensFromBinaryExpression((JSBinaryExpression) expression);
    }
    else if (expression instanceof JSConditionalExpression) {
      return removeParensFromConditionalExpression((JSConditionalExpression) expression);
    }
    else if (expression instanceof JSParenthesizedExpression) {
      final JSExpression innerExpression = ((JSParenthesizedExpression) expression).getInnerExpression();
      // A parenthesized call keeps its inner text untouched, including any parentheses inside it,
      // and loses the outer parentheses only when they are removable.
      if (innerExpression instanceof JSCallExpression) {
        return canRemoveParentheses((JSParenthesizedExpression) expression) ? innerExpression.getText() : expression.getText();
      }
      return removeParensFromParenthesizedExpression((JSParenthesizedExpression) expression);
    }
    // A null part, as in an incomplete tree, contributes an empty string to the rebuilt text.
    return expression == null ? "" : expression.getText();
  }

  private static String removeParensFromReferenceExpression(@NotNull JSReferenceExpression expression) {
    final JSExpression qualifier = expression.getQualifier();
    if (qualifier != null) {
      // For example, "(a).b" becomes "a.b": the reference ranks at 1 and "a" at 0, so
      // canRemoveParentheses allows dropping the pair.
      return removeParentheses(qualifier) + '.' + expression.getReferenceName();
    }
    else {
      return expression.getText();
    }
  }

  private static String removeParensFromParenthesizedExpression(@NotNull JSParenthesizedExpression parenthesizedExp) {
    // When the pair must stay, the original text is returned whole, so nothing inside it is
    // rebuilt either.
    if (!canRemoveParentheses(parenthesizedExp)) return parenthesizedExp.getText();
    // Strips every nested layer at once, then recurses into the bare inner expression.
    final JSExpression body = stripParentheses(parenthesizedExp.getInnerExpression());
    if (body != null) {
      return removeParentheses(body);
    }
    else {
      return parenthesizedExp.getText();
    }
  }

  private static String removeParensFromConditionalExpression(@NotNull JSConditionalExpression conditionalExp) {
    final JSExpression condition = conditionalExp.getCondition();
    final JSExpression thenBranch = conditionalExp.getThen();
    final JSExpression elseBranch = conditionalExp.getElse();
    return removeParentheses(condition) + " ? " + removeParentheses(thenBranch) + " : " + removeParentheses(elseBranch);
  }

  private static String removeParensFromBinaryExpression(@NotNull JSBinaryExpression binaryExp) {
    // Without an operator node the expression is incomplete and its text is returned as is.
    final ASTNode sign = binaryExp.getOperationNode();
    if (sign == null) {
      return binaryExp.getText();
    }
    final JSExpression lhs = binaryExp.getLOperand();
    final JSExpression rhs = binaryExp.getROperand();
    // For example, "(a*b)+c" becomes "a * b + c", because "+" at 7 is looser than "*" at 6.
    return removeParentheses(lhs) + ' ' + sign.getText() + ' ' + removeParentheses(rhs);
  }

  private static String removeParensFromPostfixExpression(@NotNull JSPostfixExpression postfixExp) {
    final ASTNode sign = postfixExp.getOperationNode();
    if (sign == null) return postfixExp.getText();
    final JSExpression body = postfixExp.getExpression();
    return removeParentheses(body) + sign.getText();
  }

  private static String removeParensFromPrefixExpression(@NotNull JSPrefixExpression prefixExp) {
    final ASTNode signNode = prefixExp.getOperationNode();
    if (signNode == null) return prefixExp.getText();
    final JSExpression body = prefixExp.getExpression();
    final IElementType sign = signNode.getElementType();

    String bodyText = removeParentheses(body);
    String signText = signNode.getText();
    // Keyword operators need a space so that "typeof x" does not become "typeofx"; symbol
    // operators such as "!" are joined directly to their operand.
    if (sign == JSTokenTypes.TYPEOF_KEYWORD || sign == JSTokenTypes.DELETE_KEYWORD || sign == JSTokenTypes.AWAIT_KEYWORD ||
        sign == JSTokenTypes.VOID_KEYWORD) {
      signText += " ";
    }
    return signText + bodyText;
  }

  private static String removeParensFromArrayLiteralExpression(@NotNull JSArrayLiteralExpression init) {
    final JSExpression[] contents = init.getExpressions();
    final String text = init.getText();
    final int textLength = text.length();
    // The original text length is only a capacity hint for the builder.
    final StringBuilder out = new StringBuilder(textLength);
    out.append('[');
    removeParenthesesFromCommaSeparatedExpressions(contents, out);
    out.append(']');
    return out.toString();
  }

  private static void removeParenthesesFromCommaSeparatedExpressions(@NotNull JSExpression[] contents, StringBuilder out) {
    for (int i = 0; i < contents.length; i++) {
      JSExpression arg = contents[i];

      // Elements are joined with a bare comma, so "[a, (b)]" becomes "[a,b]" when the pair is
      // removable.
      if (i != 0) out.append(',');

      out.append(removeParentheses(arg));
    }
  }

  private static String removeParensFromFunctionCallExpression(@NotNull JSCallExpression functionCall) {
    final JSExpression target = functionCall.getMethodExpression();
    final JSExpression[] args = functionCall.getArguments();
    StringBuilder out = new StringBuilder(functionCall.getTextLength());


    String strippedTarget = removeParentheses(target);
    // The "new " prefix is added back by hand, because only the callee and the arguments are
    // rebuilt.
    if (functionCall instanceof JSNewExpression) {
      out.append("new ");
    }
    out.append(strippedTarget);
    out.append('(');
    removeParenthesesFromCommaSeparatedExpressions(args, out);
    out.append(')');
    return out.toString();
  }

  private static String removeParensFromTaggedTemplateExpression(@NotNull ES6TaggedTemplateExpression expression) {
    final JSExpression target = expression.getTag();
    StringBuilder out = new StringBuilder(expression.getTextLength());

    if (target != null) {
      out.append(removeParentheses(target));
    }
    final JSStringTemplateExpression templateExpression = expression.getTemplateExpression();
    if (templateExpression != null) {
      // The template text is appended as it stands, so expressions inside the template are not
      // rebuilt.
      out.append(templateExpression.getText());
    }
    return out.toString();
  }

  public static String getParenthesized(@NotNull JSExpression expression, int precedence) {
    // Wraps only when the expression ranks looser than the context. For example, "a + b" (7) with
    // precedence 6 becomes "(a + b)", and equal levels stay bare. Kinds ranked -1 are never
    // wrapped.
    return getPrecedence(expression) > precedence ? '(' + expression.getText() + ')' : expression.getText();
  }

  public static boolean canRemoveParentheses(@NotNull JSParenthesizedExpression expression) {
    final PsiElement expressionParent = expression.getParent();
    // Parentheses under a parent that is not a JS element, or under a Flow type predicate, always
    // stay.
    if (!(expressionParent instanceof JSElement) ||
        expressionParent instanceof FlowJSTypePredicateImpl) {
      return false;
    }

    final JSElement parent = (JSElement)expressionParent;
    final JSExpression body = expression.getInnerExpression();

    // An empty pair "()" always stays.
    if (body == null) return false;

    // Under a JS element that is not an expression, parentheses go except in two cases. The first
    // is a call whose callee is a function expression, as in "(function(){}())". The second is an
    // assignment whose target holds an object literal, as in "({a} = obj)". Without the
    // parentheses, the line would begin with "function" or "{".
    if (!(parent instanceof JSExpression)) {
      if (body instanceof JSCallExpression && ((JSCallExpression)body).getMethodExpression() instanceof JSFunctionExpression) {
        return false;
      }
      final JSAssignmentExpression assignmentExpression = body instanceof JSAssignmentExpression ? ((JSAssignmentExpression)body) : null;
      if (assignmentExpression != null) {
        final JSDefinitionExpression definitionExpression = assignmentExpression.getDefinitionExpression();
        if (definitionExpression != null && PsiTreeUtil.getChildOfType(definitionExpression, JSObjectLiteralExpression.class) != null) {
          return false;
        }
      }
      return true;
    }
    // In "((x))" the inner pair already groups x, so the outer pair is redundant.
    if (body instanceof JSParenthesizedExpression) {
      return true;
    }
    if (parent instanceof JSFunctionExpression) {
      // As a function's body, the decision belongs entirely to
      // parensAroundArrowFunctionBodyRequired; levels are not compared.
      return !JSPsiImplUtils.parensAroundArrowFunctionBodyRequired(body);
    }
    final int parentPrecedence = getPrecedence((JSExpression)parent);
    final int childPrecedence = getPrecedence(body);
    // A parent looser than the child allows removal. For example, "(a * b) + c" compares 7 with 6
    // and drops the pair.
    if (parentPrecedence > childPrecedence) {
      // Function expressions rank -1 and so always fall below their parent, but their parentheses
      // stay, as in "(function(){}).call()".
      if (body instanceof JSFunctionExpression) {
        return false;
      }
      return true;
    }
    else if (parentPrecedence == childPrecedence) {
      // At equal level, only the left operand with the same operator, other than the
      // right-associative exponentiation, may drop them: "(a - b) - c"
      // can, while "a - (b - c)" and "(a - b) + c" keep them.
      if (parent instanceof JSBinaryExpression && body instanceof JSBinaryExpression) {
        final IElementType parentOperator = ((JSBinaryExpression) parent).getOperationSign();
        final IElementType childOperator = ((JSBinaryExpression) body).getOperationSign();

        final JSExpression lhs = ((JSBinaryExpression) parent).getLOperand();
        // The comparison uses the parenthesized node itself, so the pair must be exactly the
        // parent's left operand.
        return lhs != null && lhs.equals(expression) && Objects.equals(parentOperator, childOperator) &&
               parentOperator != JSTokenTypes.MULTMULT;
      }
    }
    // Reached when the child is looser, as in "(a + b) * c" with 6 against 7, or when equal-level
    // operands are not both binary expressions.
    return false;
  }

  /**
   * Decides whether newExpr, placed where oldExpr sits now, needs parentheses, judged by oldExpr's
   * current parent.
   */
  public static boolean needsParenthesis(@NotNull JSExpression oldExpr, @NotNull JSExpression newExpr) {
    final int precedence = JSParenthesesUtils.getPrecedence(newExpr);
    PsiElement parent = oldExpr.getParent();
    // Parentheses are never needed under a non-expression parent or directly as a function's body.
    if (!(parent instanceof JSExpression) || parent instanceof JSFunctionExpression) {
      return false;
    }
    if (parent instanceof JSParenthesizedExpression) {
      return false;
    }
    // A function expression used as a callee or as a qualifier is always wrapped.
    if (newExpr instanceof JSFunctionExpression &&
        (parent instanceof JSCallExpression || parent instanceof JSReferenceExpression)) {
      return true;
    }
    if (parent instanceof JSDefinitionExpression) {
      // A definition expression is the left side of an assignment, so the assignment itself is the
      // context to compare with.
      parent = parent.getParent();
    }
    int parentPrecedence = JSParenthesesUtils.getPrecedence((JSExpression)parent);

    // For example, putting "a + b" (7) in place of x in "x * c" (6) gives "(a + b) * c".
    if (precedence > parentPrecedence) {
      return true;
    }
    else if (precedence == parentPrecedence && parent instanceof JSBinaryExpression) {
      final IElementType operationSign = ((JSBinaryExpression)parent).getOperationSign();
      // At equal level only the right operand needs care; a left operand groups correctly because
      // these operators associate left to right.
      if (oldExpr != ((JSBinaryExpression)parent).getROperand()) {
        return false;
      }
      // If the parent's operator is not in ASSOC_OPERATIONS, an equal-level right operand is
      // always wrapped.
      if (!JSTokenTypes.ASSOC_OPERATIONS.contains(operationSign)) {
        return true;
      }
      // For an operator in ASSOC_OPERATIONS, the right operand is wrapped only when its operator
      // differs from the parent's; this treats newExpr as a binary expression.
      return ((JSBinaryExpression) newExpr).getOperationSign() != operationSign;
    }
    else {
      // Covers a new expression that binds tighter than its parent, and equal levels under a
      // parent that is not binary.
      return false;
    }
  }
}
