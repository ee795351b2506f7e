/*
 * Answers control flow questions from the syntax tree alone: statementMayCompleteNormally recurses
 * through statement kinds, calling blockMayCompleteNormally for blocks and statementIsBreakTarget
 * to learn whether a break leaves a labeled statement, loop or switch. The answers lean toward
 * true, so a statement kind not handled counts as completing. The literal tests strip parentheses
 * first, and isConstantExpression hands non-literals to ExpressionUtil for folding. Both tree
 * walkers skip nested functions and classes.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Control flow questions answered from the syntax: whether a statement may finish normally (rather
 * than by return, throw, break, continue or looping forever), and what constant a condition is.
 */
public final class ControlFlowUtils {
  private ControlFlowUtils() {
  }

  public static boolean statementMayCompleteNormally(@Nullable JSStatement statement) {
    // A missing statement is treated like an empty one: control passes through it.
    if (statement == null) return true;
    if (statement instanceof JSBreakStatement || statement instanceof JSContinueStatement ||
        statement instanceof JSReturnStatement || statement instanceof JSThrowStatement) {
      return false;
    }
    if (statement instanceof JSBlockStatement) {
      return blockMayCompleteNormally((JSBlockStatement)statement);
    }
    if (statement instanceof JSIfStatement) {
      JSIfStatement ifStatement = (JSIfStatement)statement;
      JSStatement elseBranch = ifStatement.getElse();
      // Without an else, a false condition skips the then branch, so the statement can complete.
      if (elseBranch == null) return true;
      // Either branch finishing is enough: if (a) return; else f(); gives true, while if (a)
      // return; else throw e; gives false.
      return statementMayCompleteNormally(ifStatement.getThen()) || statementMayCompleteNormally(elseBranch);
    }
    if (statement instanceof JSLabeledStatement) {
      JSLabeledStatement labeled = (JSLabeledStatement)statement;
      // A break with this label ends the labeled statement normally even when its body never
      // completes.
      return statementMayCompleteNormally(labeled.getStatement()) || statementIsBreakTarget(labeled);
    }
    if (statement instanceof JSForInStatement) {
      return true;
    }
    if (statement instanceof JSDoWhileStatement) {
      JSDoWhileStatement loop = (JSDoWhileStatement)statement;
      if (statementIsBreakTarget(loop)) return true;
      // The body runs at least once, so a true condition means an endless loop unless a break
      // targets it. Otherwise the loop completes if the body can, or if any continue statement
      // lies anywhere inside it: do { return; } while (x) gives false.
      return !isTrue(loop.getCondition()) && (statementMayCompleteNormally(loop.getBody()) || statementContainsContinue(loop));
    }
    if (statement instanceof JSLoopStatement) {
      JSLoopStatement loop = (JSLoopStatement)statement;
      JSExpression condition = loop.getCondition();
      // for (;;) has no condition and while (true) a true literal; both loop forever without a
      // break. The body is not examined, since a condition that is not a true literal may be false
      // on the first check.
      boolean endless = condition == null || isTrue(condition);
      return !endless || statementIsBreakTarget(loop);
    }
    if (statement instanceof JSSwitchStatement) {
      JSSwitchStatement switchStatement = (JSSwitchStatement)statement;
      if (statementIsBreakTarget(switchStatement)) return true;
      JSCaseClause[] clauses = switchStatement.getCaseClauses();
      boolean hasDefault = false;
      for (JSCaseClause clause : clauses) {
        hasDefault |= clause.isDefault();
      }
      // Without a default clause a value can match no case and skip the switch.
      if (!hasDefault || clauses.length == 0) return true;
      // Only the final item of the last clause is checked, since an earlier clause reaching its
      // end falls through into later ones: case 1: f(); default: throw e; gives false.
      JSSourceElement[] lastStatements = clauses[clauses.length - 1].getStatementListItems();
      if (lastStatements.length == 0) return true;
      JSSourceElement last = lastStatements[lastStatements.length - 1];
      // Items that are not statements do not stop control.
      return !(last instanceof JSStatement) || statementMayCompleteNormally((JSStatement)last);
    }
    if (statement instanceof JSTryStatement) {
      JSTryStatement tryStatement = (JSTryStatement)statement;
      JSStatement finallyStatement = tryStatement.getFinallyStatement();
      // A finally that cannot complete overrides everything, even a try body that can.
      if (finallyStatement != null && !statementMayCompleteNormally(finallyStatement)) return false;
      // Otherwise the try body or any catch block finishing lets the statement complete.
      if (statementMayCompleteNormally(tryStatement.getStatement())) return true;
      for (JSCatchBlock catchBlock : tryStatement.getAllCatchBlocks()) {
        if (statementMayCompleteNormally(catchBlock.getStatement())) return true;
      }
      return false;
    }
    // Expression statements, variable statements and any other kind are taken to complete.
    return true;
  }

  public static boolean blockMayCompleteNormally(@Nullable JSBlockStatement block) {
    if (block == null) return true;
    // Statements are checked in order and the first that cannot complete decides, so code after a
    // return is not looked at; an empty block gives true.
    for (JSStatement statement : block.getStatements()) {
      if (!statementMayCompleteNormally(statement)) return false;
    }
    return true;
  }

  /**
   * Whether a return statement is in the element, not counting nested functions and classes.
   */
  public static boolean elementContainsReturn(@NotNull PsiElement element) {
    // Single element array so the anonymous visitor can record the result.
    final boolean[] found = {false};
    element.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement e) {
        if (e instanceof JSReturnStatement) {
          found[0] = true;
          stopWalking();
          return;
        }
        // Returns inside nested functions or classes belong to them and are skipped, but the
        // starting element is walked into even when it is a function.
        if (e != element && (e instanceof JSFunction || e instanceof JSClass)) return;
        super.visitElement(e);
      }
    });
    return found[0];
  }

  /**
   * Whether nothing in the containing statement runs after the statement: it is the last one on
   * every level up to the containing statement, and no loop in between repeats it.
   */
  public static boolean statementCompletesWithStatement(@NotNull JSStatement containingStatement, @NotNull JSStatement statement) {
    PsiElement current = statement;
    while (current != containingStatement) {
      PsiElement parent = current.getParent();
      // Reaching the root without meeting the containing statement means it was not an ancestor.
      if (parent == null) return false;
      if (parent instanceof JSBlockStatement) {
        JSStatement[] statements = ((JSBlockStatement)parent).getStatements();
        if (statements.length == 0 || statements[statements.length - 1] != current) return false;
      }
      else if (parent instanceof JSLoopStatement) {
        // Any loop in between may run the statement again, so something does follow it.
        return false;
      }
      else if (parent instanceof JSCaseClause) {
        JSSourceElement[] statements = ((JSCaseClause)parent).getStatementListItems();
        if (statements.length == 0 || statements[statements.length - 1] != current) return false;
      }
      else if (parent instanceof JSTryStatement && ((JSTryStatement)parent).getFinallyStatement() != null &&
               ((JSTryStatement)parent).getFinallyStatement() != current) {
        // A statement inside the try body or a catch block is followed by the finally block.
        return false;
      }
      current = parent;
    }
    return true;
  }

  @Contract("null -> false")
  public static boolean isTrue(@Nullable JSExpression expression) {
    JSExpression unwrapped = unparenthesize(expression);
    // Only the literal text counts: (true) passes, while !false or 1 does not.
    return unwrapped instanceof JSLiteralExpression && "true".equals(unwrapped.getText());
  }

  @Contract("null -> false")
  public static boolean isFalse(@Nullable JSExpression expression) {
    JSExpression unwrapped = unparenthesize(expression);
    return unwrapped instanceof JSLiteralExpression && "false".equals(unwrapped.getText());
  }

  @Contract("null -> false")
  public static boolean isNull(@Nullable JSExpression expression) {
    JSExpression unwrapped = unparenthesize(expression);
    return unwrapped instanceof JSLiteralExpression && ((JSLiteralExpression)unwrapped).isNullLiteral();
  }

  /**
   * undefined itself, or void applied to a constant (void 0).
   */
  @Contract("null -> false")
  public static boolean isUndefined(@Nullable JSExpression expression) {
    JSExpression unwrapped = unparenthesize(expression);
    if (unwrapped instanceof JSReferenceExpression) {
      JSReferenceExpression reference = (JSReferenceExpression)unwrapped;
      // Only the bare name counts; a qualified x.undefined does not.
      return reference.getQualifier() == null && "undefined".equals(reference.getReferenceName());
    }
    if (unwrapped instanceof JSPrefixExpression && ((JSPrefixExpression)unwrapped).getOperationSign() == JSTokenTypes.VOID_KEYWORD) {
      // void 0 gives true, void f() gives false because the call is not constant.
      return isConstantExpression(((JSPrefixExpression)unwrapped).getExpression());
    }
    return false;
  }

  @Contract("null -> false")
  public static boolean isUndefinedOrNull(@Nullable JSExpression expression) {
    return isNull(expression) || isUndefined(expression);
  }

  /**
   * Whether the value of the expression is known without running it: a literal, or operators over
   * constants.
   */
  @Contract("null -> false")
  public static boolean isConstantExpression(@Nullable JSExpression expression) {
    JSExpression unwrapped = unparenthesize(expression);
    if (unwrapped == null) return false;
    // A regular expression literal is excluded since each evaluation makes a new object.
    if (unwrapped instanceof JSLiteralExpression) return !((JSLiteralExpression)unwrapped).isRegExpLiteral();
    // Non-literals are constant when folding gives a value, as with 1 + 2 or !true.
    return isUndefined(unwrapped) || ExpressionUtil.computeConstantExpression(unwrapped) != null;
  }

  public static boolean isNotConstantExpression(@Nullable JSExpression expression) {
    return !isConstantExpression(expression);
  }

  @Nullable
  private static JSExpression unparenthesize(@Nullable JSExpression expression) {
    // Loops to strip several layers: ((x)) gives x.
    while (expression instanceof JSParenthesizedExpression) {
      expression = ((JSParenthesizedExpression)expression).getInnerExpression();
    }
    return expression;
  }

  private static boolean statementIsBreakTarget(@NotNull JSStatement target) {
    final boolean[] found = {false};
    target.accept(new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement e) {
        // Only breaks whose target is this very statement count, so a break of an inner loop does
        // not.
        if (e instanceof JSBreakStatement && ((JSBreakStatement)e).getStatementToBreak() == target) {
          found[0] = true;
          stopWalking();
          return;
        }
        // A break cannot leave a function or class body, so those are not searched.
        if (e instanceof JSFunction || e instanceof JSClass) return;
        super.visitElement(e);
      }
    });
    return found[0];
  }

  private static boolean statementContainsContinue(@NotNull JSLoopStatement loop) {
    // Any continue at any depth counts, including one belonging to an inner loop.
    return PsiTreeUtil.findChildOfType(loop, JSContinueStatement.class) != null;
  }
}
