/*
 * Extension point through which registered implementations, found under EP_NAME, contribute quick
 * fixes for a reference expression.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.extensions.ExtensionPointName;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Allows to provide quick fixes for unresolved references.
 */
public interface JSUnresolvedReferenceQuickFixProvider {
  ExtensionPointName<JSUnresolvedReferenceQuickFixProvider> EP_NAME =
    ExtensionPointName.create("JavaScript.unresolvedReferenceQuickFixProvider");

  /**
   * Implementations add fixes to the given list instead of returning them.
   */
  void addFixes(@NotNull JSReferenceExpression reference, @NotNull List<LocalQuickFix> fixes);
}
