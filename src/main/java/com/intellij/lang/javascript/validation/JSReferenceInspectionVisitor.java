package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The visitor of the reference inspections: it runs the reference checks of the element's dialect
 * (see {@link JSAnalysisHandlersFactory#getReferenceChecker}) on references and calls, and reports
 * JSX tags whose component cannot be found. TypeScript is left to its own visitor.
 */
public class JSReferenceInspectionVisitor extends JSElementVisitor {
  /**
   * Handed to every checker made in getReferenceChecker, so all problems of one visit go to this
   * reporter.
   */
  @NotNull protected final JSReferenceInspectionProblemReporter myReporter;

  public JSReferenceInspectionVisitor(@NotNull JSReferenceInspectionProblemReporter reporter) {
    myReporter = reporter;
  }

  /**
   * TypeScript elements are skipped. Every check below asks this first, and subclasses may widen
   * it.
   */
  protected boolean isAcceptable(@NotNull PsiElement element) {
    return !DialectDetector.isTypeScript(element);
  }

  @NotNull
  protected JSReferenceChecker getReferenceChecker(@NotNull PsiElement context) {
    // A checker is made for each node from the factory of that node's dialect, so each dialect
    // gets its own checks.
    return JSAnalysisHandlersFactory.forElement(context).getReferenceChecker(myReporter);
  }

  @Override
  public void visitJSReferenceExpression(JSReferenceExpression node) {
    if (isAcceptable(node)) getReferenceChecker(node).checkRefExpression(node);
    // The super call runs whether or not the node was checked, so the more general visit methods
    // still run.
    super.visitJSReferenceExpression(node);
  }

  @Override
  public void visitJSCallExpression(JSCallExpression node) {
    if (isAcceptable(node)) {
      // The callee of a call is checked here, with the messages and fixes of calls.
      final JSExpression methodExpression = node.getMethodExpression();
      if (methodExpression instanceof JSReferenceExpression) {
        // The flag tells the checker that the call is a construction, as in "new Foo()".
        getReferenceChecker(node).checkCallReferences((JSReferenceExpression)methodExpression, node instanceof JSNewExpression);
      }
      else if (methodExpression instanceof JSNewExpression) {
        // "new (new Foo())()" calls the result of a construction.
        getReferenceChecker(node).checkNewExpressionInsideCallReferences(methodExpression);
      }
    }
    super.visitJSCallExpression(node);
  }

  @Override
  public void visitElement(PsiElement element) {
    // JSX literals are caught here, in the generic visitElement.
    if (element instanceof JSXmlLiteralExpression && isAcceptable(element)) {
      checkXmlLiteral((JSXmlLiteralExpression)element);
    }
    super.visitElement(element);
  }

  /**
   * A JSX tag written with a capital letter names a component, which must resolve.
   */
  private void checkXmlLiteral(@NotNull JSXmlLiteralExpression expression) {
    final String name = expression.getName();
    // Null, empty and lower-case names are skipped. In JSX, lower-case tags such as div are plain
    // HTML elements.
    if (name == null || name.isEmpty() || !Character.isUpperCase(name.charAt(0))) return;
    for (PsiReference reference : expression.getReferences()) {
      // Only the reference of the tag name counts, not those of attributes.
      if (!reference.getRangeInElement().substring(expression.getText()).equals(name)) continue;
      // Once the tag reference resolves, the check ends. Only one tag reference is ever looked at.
      if (reference.resolve() != null) return;
      // The problem goes on the leaf at the start of the tag name, not on the whole literal.
      // Without such a leaf, nothing is reported.
      final PsiElement psi = expression.findElementAt(reference.getRangeInElement().getStartOffset());
      if (psi == null) return;
      myReporter.reportUnresolvedVariableError(psi, ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
                                               JSBundle.message("javascript.unresolved.variable.or.type.name.message", name),
                                               getUnresolvedXmlLiteralFixes(expression, psi));
      // At most one problem is reported for each literal.
      return;
    }
  }

  /**
   * The fixes for a JSX tag whose component is not found.
   */
  @NotNull
  protected List<LocalQuickFix> getUnresolvedXmlLiteralFixes(@NotNull JSXmlLiteralExpression expression, @NotNull PsiElement psi) {
    // No fixes by default. Subclasses may supply them.
    return Collections.emptyList();
  }
}
