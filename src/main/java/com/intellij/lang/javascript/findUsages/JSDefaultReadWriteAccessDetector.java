/*
 * Classifies each occurrence of a script expression as a read, a write, or both. It walks up from
 * the expression past any parentheses and matches the enclosing node: an assignment, a prefix or
 * postfix operation, a for-in or for-of head, or a destructuring target. It also says which
 * elements can be read and written at all, and which declarations write through an initializer.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * The JavaScript rules: a plain assignment writes, a compound assignment or an increment reads and
 * writes, delete writes, the left side of for-in and for-of writes; anything else reads.
 */
public class JSDefaultReadWriteAccessDetector implements JSDialectSpecificReadWriteAccessDetector {
  /**
   * A shared instance holding the default rules.
   */
  public static final JSDefaultReadWriteAccessDetector INSTANCE = new JSDefaultReadWriteAccessDetector();

  /**
   * Protected, so only subclasses or code in this package can create another instance.
   */
  protected JSDefaultReadWriteAccessDetector() {
  }

  @Override
  public boolean isReadWriteAccessible(@NotNull PsiElement element) {
    // Variables, properties and definition expressions are the only elements whose accesses get
    // classified.
    return element instanceof JSVariable || element instanceof JSProperty || element instanceof JSDefinitionExpression;
  }

  @Override
  public boolean isDeclarationWriteAccess(@NotNull PsiElement element) {
    // A class never counts as a write at its declaration, even though it is checked before the
    // initializer test.
    if (element instanceof JSClass) return false;
    return element instanceof JSInitializerOwner && ((JSInitializerOwner)element).getInitializer() != null;
  }

  @NotNull
  @Override
  public ReadWriteAccessDetector.Access getExpressionAccess(@NotNull PsiElement expression) {
    PsiElement element = expression;
    PsiElement parent = element.getParent();
    // Climbing out of parentheses makes (x) = 1 a write like x = 1, and leaves element as the
    // outermost parenthesized node, so the identity checks below compare the node that is actually
    // in the parent.
    while (parent instanceof JSParenthesizedExpression) {
      element = parent;
      parent = parent.getParent();
    }
    if (parent instanceof JSDefinitionExpression) {
      PsiElement assignment = parent.getParent();
      if (assignment instanceof JSAssignmentExpression) {
        IElementType sign = ((JSAssignmentExpression)assignment).getOperationSign();
        // A plain = or a missing sign is a pure write; x += 1 first reads x, so it is ReadWrite.
        return sign == JSTokenTypes.EQ || sign == null ? ReadWriteAccessDetector.Access.Write : ReadWriteAccessDetector.Access.ReadWrite;
      }
      // A definition expression that is not under an assignment still writes.
      return ReadWriteAccessDetector.Access.Write;
    }
    if (parent instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)parent).getOperationSign();
      // Other prefix operators, such as !x or -x, fall through to the checks below and end as
      // Read.
      if (sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS) return ReadWriteAccessDetector.Access.ReadWrite;
      if (sign == JSTokenTypes.DELETE_KEYWORD) return ReadWriteAccessDetector.Access.Write;
    }
    if (parent instanceof JSPostfixExpression) {
      // Every postfix operator counts as ReadWrite.
      return ReadWriteAccessDetector.Access.ReadWrite;
    }
    // Only the variable part of the loop head is written; the iterated expression is read.
    if (parent instanceof JSForInStatement && ((JSForInStatement)parent).getVariableExpression() == element) {
      return ReadWriteAccessDetector.Access.Write;
    }
    // a target of a destructuring assignment: ({a: x.y} = value)
    if (parent instanceof JSDestructuringElement && element instanceof JSExpression &&
        ((JSDestructuringElement)parent).getInitializer() != element) {
      // The value being destructured is the initializer and is read, so it is excluded here.
      return ReadWriteAccessDetector.Access.Write;
    }
    if (parent instanceof JSDestructuringProperty && element instanceof JSExpression) {
      return ReadWriteAccessDetector.Access.Write;
    }
    // Every other context, such as an argument or an operand, only reads.
    return ReadWriteAccessDetector.Access.Read;
  }
}
