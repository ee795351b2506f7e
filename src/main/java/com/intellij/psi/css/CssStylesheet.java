package com.intellij.psi.css;

import com.intellij.util.IncorrectOperationException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root of a stylesheet: an optional charset, the imports, the namespaces and the ruleset list.
 */
public interface CssStylesheet extends CssElement {
  @NotNull
  CssRulesetList getRulesetList();

  @Nullable
  CssImportList getImportList();

  /**
   * Null when no namespace with that prefix is declared.
   */
  @Nullable
  CssNamespace getNamespace(@Nullable String prefix);

  @NotNull
  CssNamespace[] getNamespaces();

  /**
   * The at-rules of this stylesheet and of the stylesheets it imports for screen.
   */
  @NotNull
  CssAtRule[] getAtRules();

  /**
   * The rulesets of this stylesheet and of the stylesheets it imports for screen, imports first.
   */
  @NotNull
  CssRuleset[] getRulesets();

  /**
   * With allMedias true, rulesets of every media block count, not only those that apply to screen.
   */
  @NotNull
  CssRuleset[] getRulesets(boolean allMedias);

  @NotNull
  List<CssImport> getImports();

  /**
   * With fromImportListOnly false, also imports that stand elsewhere in the stylesheet.
   */
  @NotNull
  List<CssImport> getImports(boolean fromImportListOnly);

  CssRuleset addRuleset(@NotNull CssRuleset ruleset) throws IncorrectOperationException;

  @Nullable
  CssCharset getCharset();
}
