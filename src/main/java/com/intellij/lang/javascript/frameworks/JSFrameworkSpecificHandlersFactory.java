package com.intellij.lang.javascript.frameworks;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a framework that gives code a meaning beyond the language (a template syntax, a component
 * model) tell what type is expected at a place. Registered per language; the first non-null answer
 * is taken before the language's own evaluation.
 */
public interface JSFrameworkSpecificHandlersFactory {
  /**
   * The extension point is looked up per language, so each handler applies only to the languages
   * it is registered for.
   */
  LanguageExtension<JSFrameworkSpecificHandlersFactory> EP_NAME = new LanguageExtension<>("JavaScript.frameworkSpecificHandler");

  /**
   * The type expected for the expression, or null when the framework has nothing to say.
   */
  @Nullable
  default JSType findExpectedType(@NotNull JSExpression parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // Expressions fall through to the element overload, so a framework that only overrides that
    // one answers for expressions too.
    return findExpectedType((PsiElement)parent, expectedTypeKind);
  }

  /**
   * The type expected at an element that is not an expression, or null.
   */
  @Nullable
  default JSType findExpectedType(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    // By default the framework has nothing to say, and the language's own evaluation decides.
    return null;
  }
}
