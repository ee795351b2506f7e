/*
 * getInstance returns whatever implementation the application service registry holds for this
 * class, and inspections take their quick fixes from that object instead of building them
 * directly.
 */
package com.intellij.psi.css.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixBase;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssSelectorSuffix;

import org.jetbrains.annotations.NotNull;

/**
 * The quick fixes of the CSS inspections; dialects may register their own variants.
 */
public class CssFixFactory {
  public static CssFixFactory getInstance() {
    return ServiceManager.getService(CssFixFactory.class);
  }

  /**
   * Removes the unused class or id selector.
   */
  @NotNull
  public LocalQuickFix removeUnusedSymbolIntentionAction(@NotNull String name) {
    // The label comes from the bundle with the symbol name filled in.
    return new LocalQuickFixBase(CssBundle.message("css.inspections.remove.unused.symbol", name)) {
      @Override
      public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement element = descriptor.getPsiElement();
        // Deletes only when the problem element is still a valid selector suffix; if it is gone or
        // of another kind, the fix does nothing.
        if (element instanceof CssSelectorSuffix && element.isValid()) {
          element.delete();
        }
      }
    };
  }
}
