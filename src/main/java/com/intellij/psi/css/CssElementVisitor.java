/*
 * Each specific visit method calls the next more general one. visitCssMedia and visitNamespace go
 * through visitAtRule, and the rest go straight to visitCssElement, which ends in visitElement of
 * PsiElementVisitor. Overriding a general method such as visitAtRule also catches the kinds routed
 * to it, unless their own method is overridden without calling super.
 */
package com.intellij.psi.css;

import com.intellij.psi.PsiElementVisitor;

/**
 * Visits stylesheet elements; every method falls back to a more general one and finally to
 * visitElement.
 */
public abstract class CssElementVisitor extends PsiElementVisitor {
  public void visitCssElement(CssElement element) {
    visitElement(element);
  }

  public void visitCssStylesheet(CssStylesheet stylesheet) {
    visitCssElement(stylesheet);
  }

  public void visitCssImportList(CssImportList importList) {
    visitCssElement(importList);
  }

  public void visitCssImport(CssImport _import) {
    visitCssElement(_import);
  }

  public void visitNamespaceList(CssNamespaceList namespaceList) {
    visitCssElement(namespaceList);
  }

  /**
   * A namespace rule is handled as an at-rule, so at-rule visitors see it too.
   */
  public void visitNamespace(CssNamespace namespace) {
    visitAtRule(namespace);
  }

  public void visitCssRulesetList(CssRulesetList rulesetList) {
    visitCssElement(rulesetList);
  }

  public void visitCssRuleset(CssRuleset ruleset) {
    visitCssElement(ruleset);
  }

  public void visitAtRule(CssAtRule atRule) {
    visitCssElement(atRule);
  }

  /**
   * Goes through visitAtRule rather than straight to visitCssElement, since a media rule is an
   * at-rule.
   */
  public void visitCssMedia(CssMedia media) {
    visitAtRule(media);
  }

  public void visitCssBlock(CssBlock block) {
    visitCssElement(block);
  }

  public void visitCssDeclaration(CssDeclaration declaration) {
    visitCssElement(declaration);
  }

  public void visitCustomMixin(CssCustomMixin customMixin) {
    visitCssElement(customMixin);
  }

  public void visitCssTermList(CssTermList termList) {
    visitCssElement(termList);
  }

  public void visitCssTerm(CssTerm term) {
    visitCssElement(term);
  }

  public void visitCssFunction(CssFunction function) {
    visitCssElement(function);
  }

  public void visitCssString(CssString string) {
    visitCssElement(string);
  }

  public void visitCssUri(CssUri uri) {
    visitCssElement(uri);
  }

  public void visitCssSelector(CssSelector selector) {
    visitCssElement(selector);
  }

  public void visitCssSimpleSelector(CssSimpleSelector selector) {
    visitCssElement(selector);
  }

  public void visitCssSelectorSuffix(CssSelectorSuffix suffix) {
    visitCssElement(suffix);
  }
}
