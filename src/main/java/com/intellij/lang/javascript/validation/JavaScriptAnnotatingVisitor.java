package com.intellij.lang.javascript.validation;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The annotator of plain JavaScript: on top of the common checks it reports statements that are not
 * allowed where they stand, like a return outside of any function, a break or continue with
 * nothing to leave, or a with statement in the always strict body of a class.
 */
public class JavaScriptAnnotatingVisitor extends JSAnnotatingVisitor {
  public JavaScriptAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    super(psiElement, holder);
  }

  @Override
  public void visitJSReturnStatement(JSReturnStatement node) {
    // Only a standalone JavaScript file is checked. An injected fragment may be run as the body of
    // a function by its host, so a return is allowed there.
    if (PsiTreeUtil.getParentOfType(node, JSFunction.class) == null && isInJavaScriptFile(node)) {
      // The error goes on the first child, the keyword, so only that token is marked.
      myProblemReporter.registerGenericError(node.getFirstChild(), "A 'return' statement can only be used within a function body");
    }
    super.visitJSReturnStatement(node);
  }

  @Override
  public void visitJSBreakStatement(JSBreakStatement node) {
    // A break without a label leaves a loop or switch; with one, the labeled statement.
    if (node.getStatementToBreak() == null) {
      // With a label, the message names it, e.g. "Undefined label 'outer'".
      myProblemReporter.registerGenericError(node.getFirstChild(), node.getLabel() != null
                                                                   ? "Undefined label '" + node.getLabel() + "'"
                                                                   : "A 'break' statement can only be used within a loop or switch");
    }
    super.visitJSBreakStatement(node);
  }

  @Override
  public void visitJSContinueStatement(JSContinueStatement node) {
    // This is the same rule as for break, but a continue cannot leave a switch, so the message
    // mentions loops only.
    if (node.getStatementToContinue() == null) {
      myProblemReporter.registerGenericError(node.getFirstChild(), node.getLabel() != null
                                                                   ? "Undefined label '" + node.getLabel() + "'"
                                                                   : "A 'continue' statement can only be used within a loop");
    }
    super.visitJSContinueStatement(node);
  }

  @Override
  public void visitJSWithStatement(JSWithStatement node) {
    // Class bodies are strict mode code, where "with" is a syntax error.
    if (PsiTreeUtil.getParentOfType(node, JSClass.class) != null) {
      // As with return, only the "with" keyword is marked.
      myProblemReporter.registerGenericError(node.getFirstChild(), "A 'with' statement is not allowed in strict mode");
    }
    super.visitJSWithStatement(node);
  }

  /**
   * Code embedded in other languages, like an HTML event handler attribute, may be a function body
   * of its own.
   */
  private static boolean isInJavaScriptFile(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    // A JSFile that is an injected fragment counts as not standalone.
    return file instanceof JSFile && !InjectedLanguageManager.getInstance(element.getProject()).isInjectedFragment(file);
  }
}
