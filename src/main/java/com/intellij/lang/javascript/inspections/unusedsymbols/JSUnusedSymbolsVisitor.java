package com.intellij.lang.javascript.inspections.unusedsymbols;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.util.PairConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Turns each candidate of the unused-symbol check into the element whose references are searched
 * and the element reported when none are found, and passes both pairs on. Several elements to
 * search may stand for one reported element.
 */
public class JSUnusedSymbolsVisitor extends JSElementVisitor {
  private final PairConsumer<PsiElement, PsiElement> myCandidateConsumer;

  /**
   * @param candidateConsumer gets (element to search, element to report)
   */
  public JSUnusedSymbolsVisitor(@NotNull PairConsumer<PsiElement, PsiElement> candidateConsumer) {
    myCandidateConsumer = candidateConsumer;
  }

  private void addCandidate(@NotNull PsiElement elementToSearch, @NotNull PsiElement elementToReport) {
    myCandidateConsumer.consume(elementToSearch, elementToReport);
  }

  @Override
  public void visitJSReferenceExpression(JSReferenceExpression node) {
    // A self reference is the declared name of its parent: the parent is searched and reported.
    final PsiElement parent = node.getParent();
    // A nameless parent gives nothing to search by, so it is skipped; the same holds for the
    // nameless elements below.
    if (parent instanceof JSNamedElement && ((JSNamedElement)parent).getName() != null) {
      addCandidate(parent, parent);
    }
  }

  @Override
  public void visitJSFunctionDeclaration(JSFunction node) {
    // Anonymous function declarations are not candidates.
    if (node.getName() != null) addCandidate(node, node);
  }

  @Override
  public void visitJSFunctionExpression(JSFunctionExpression node) {
    // A function expression has a name of its own only when written with one; an anonymous one is
    // reached through the variable or property that holds it.
    if (node.getName() != null && node.getNameIdentifier() != null) addCandidate(node, node);
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    if (node.getName() != null) addCandidate(node, node);
  }

  @Override
  public void visitJSDefinitionExpression(JSDefinitionExpression node) {
    if (node.getName() != null) addCandidate(node, node);
  }

  @Override
  public void visitJSProperty(JSProperty node) {
    if (node.getName() != null) addCandidate(node, node);
  }

  @Override
  public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
    // A default export is imported by the file name, which the search uses for it.
    addCandidate(node, node);
  }

  @Override
  public void visitES6ExportDeclaration(ES6ExportDeclaration exportDeclaration) {
    // A name exported under an alias is imported by the alias; names exported as they are belong
    // to their declarations, which are candidates themselves.
    for (ES6ExportSpecifier specifier : exportDeclaration.getExportSpecifiers()) {
      final ES6ImportExportSpecifierAlias alias = specifier.getAlias();
      // The specifier is reported while its alias is searched; for example, "export {a as b}"
      // searches for b. An alias marked as a default export is left out.
      if (alias != null && alias.getName() != null && !specifier.isExportDefault()) {
        addCandidate(alias, specifier);
      }
    }
  }
}
