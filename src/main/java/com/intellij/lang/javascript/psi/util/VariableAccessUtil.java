/*
 * Answers whether a variable is written, or has its value copied somewhere, inside a PSI subtree.
 * Both public checks hand a predicate to findInContext, which walks the context recursively and
 * stops at the first element that matches. A write is a definition expression, a ++ or -- prefix,
 * or a postfix expression on the variable. A copy is an assignment's right side, or another
 * variable's initializer, that mayEvaluateToVariable accepts. Every check ends in isReferenceTo,
 * which accepts only unqualified references with the variable's name that resolve to it.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a variable is used within a piece of code.
 */
public final class VariableAccessUtil {
  private VariableAccessUtil() {
  }

  /**
   * Whether the variable gets a new value within the context: assigned (also compound) or
   * incremented.
   */
  public static boolean variableIsAssigned(@NotNull JSVariable variable, @NotNull PsiElement context) {
    return findInContext(context, element -> {
      if (element instanceof JSDefinitionExpression) {
        return isReferenceTo(((JSDefinitionExpression)element).getExpression(), variable);
      }
      if (element instanceof JSPrefixExpression) {
        IElementType sign = ((JSPrefixExpression)element).getOperationSign();
        // Other prefix signs such as ! or unary minus only read the value, so only ++ and -- count
        // as a write.
        return (sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS) &&
               isReferenceTo(((JSPrefixExpression)element).getExpression(), variable);
      }
      if (element instanceof JSPostfixExpression) {
        // Postfix expressions get no sign check: any postfix expression whose operand is the
        // variable counts.
        return isReferenceTo(((JSPostfixExpression)element).getExpression(), variable);
      }
      return false;
    });
  }

  /**
   * Whether the value of the variable is stored elsewhere within the context: assigned to
   * something, or used to initialize another variable.
   */
  public static boolean variableIsAssignedFrom(@NotNull JSVariable variable, @NotNull PsiElement context) {
    return findInContext(context, element -> {
      if (element instanceof JSAssignmentExpression) {
        return mayEvaluateToVariable(((JSAssignmentExpression)element).getROperand(), variable);
      }
      // The variable's own declaration is skipped, so only other variables count; for example, var
      // b = a is a copy of a.
      if (element instanceof JSVariable && element != variable) {
        return mayEvaluateToVariable(((JSVariable)element).getInitializer(), variable);
      }
      return false;
    });
  }

  /**
   * Whether the value of the expression may be the variable's value: the variable itself, in
   * parentheses, a branch of a conditional, an operand of || or &amp;&amp;, or an assignment of it.
   */
  public static boolean mayEvaluateToVariable(@Nullable JSExpression expression, @NotNull JSVariable variable) {
    // A missing branch, operand or initializer is never the variable.
    if (expression == null) return false;
    if (expression instanceof JSParenthesizedExpression) {
      return mayEvaluateToVariable(((JSParenthesizedExpression)expression).getInnerExpression(), variable);
    }
    if (expression instanceof JSConditionalExpression) {
      JSConditionalExpression conditional = (JSConditionalExpression)expression;
      return mayEvaluateToVariable(conditional.getThen(), variable) || mayEvaluateToVariable(conditional.getElse(), variable);
    }
    // An assignment used as an expression has its right side as its value, so x = (y = a) stores a
    // into x.
    if (expression instanceof JSAssignmentExpression) {
      return mayEvaluateToVariable(((JSAssignmentExpression)expression).getROperand(), variable);
    }
    if (expression instanceof JSBinaryExpression) {
      IElementType sign = ((JSBinaryExpression)expression).getOperationSign();
      // OROR, ANDAND and QUEST_QUEST yield one of their own operands, so either side may be the
      // variable; any other binary sign builds a new value and gives false.
      if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
        return mayEvaluateToVariable(((JSBinaryExpression)expression).getLOperand(), variable) ||
               mayEvaluateToVariable(((JSBinaryExpression)expression).getROperand(), variable);
      }
      return false;
    }
    return isReferenceTo(expression, variable);
  }

  private static boolean isReferenceTo(@Nullable JSExpression expression, @NotNull JSVariable variable) {
    if (!(expression instanceof JSReferenceExpression)) return false;
    JSReferenceExpression reference = (JSReferenceExpression)expression;
    // A qualified reference such as obj.a names a property, not the local variable.
    if (reference.getQualifier() != null) return false;
    String name = variable.getName();
    // The name is compared before isReferenceTo, so a name mismatch returns early without calling
    // it; a variable without a name never matches.
    return name != null && name.equals(reference.getReferenceName()) && reference.isReferenceTo(variable);
  }

  private interface ElementCondition {
    boolean matches(@NotNull PsiElement element);
  }

  private static boolean findInContext(@NotNull PsiElement context, @NotNull ElementCondition condition) {
    // A one-element array lets the anonymous visitor set the result, since a captured local cannot
    // be assigned.
    final boolean[] found = {false};
    context.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (condition.matches(element)) {
          found[0] = true;
          // The walk stops at the first match, and returning before super keeps the matched
          // element's children unvisited.
          stopWalking();
          return;
        }
        // No match here, so the walk descends into this element's children.
        super.visitElement(element);
      }
    });
    return found[0];
  }
}
