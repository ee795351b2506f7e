/*
 * Narrows the generic reference inspection to TypeScript: elements are accepted only when their
 * dialect is TypeScript, entity names also get a reference check from their own analysis handlers,
 * and unresolved XML literal tags are offered a TypeScript add-import fix.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TypeScriptReferenceInspectionVisitor extends JSReferenceInspectionVisitor {
  public TypeScriptReferenceInspectionVisitor(@NotNull JSReferenceInspectionProblemReporter reporter) {
    super(reporter);
  }

  @Override
  protected boolean isAcceptable(@NotNull PsiElement element) {
    return DialectDetector.isTypeScript(element);
  }

  @Override
  public void visitTypeScriptEntityName(TypeScriptEntityName node) {
    // Checks the entity name itself through the reporter given to the constructor, before the
    // inherited visit continues into the node.
    JSAnalysisHandlersFactory.forElement(node).getReferenceChecker(myReporter).checkRefExpression(node);
    super.visitTypeScriptEntityName(node);
  }

  @NotNull
  @Override
  protected List<LocalQuickFix> getUnresolvedXmlLiteralFixes(@NotNull JSXmlLiteralExpression expression, @NotNull PsiElement psi) {
    // The fix imports the tag name of the literal, anchored at the unresolved element.
    return JSFixFactory.getInstance().typeScriptAddImportStatementFix(expression.getName(), psi);
  }
}
