package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.LanguageExtension;

import org.jetbrains.annotations.NotNull;

/**
 * Lets a language built on JavaScript switch off refactorings and editor actions that do not suit
 * it. The key is the class of the feature asking, e.g. the refactoring support provider or the
 * statement mover.
 */
public interface JSRefactoringFilterProvider {
  /**
   * Extensions are looked up by language; a language without one should use DEFAULT_INSTANCE.
   */
  LanguageExtension<JSRefactoringFilterProvider> INSTANCE = new LanguageExtension<>("JavaScript.refactoringFilterProvider");

  /**
   * Used for languages that register no filter: everything is enabled.
   */
  JSRefactoringFilterProvider DEFAULT_INSTANCE = refactoringClass -> true;

  /**
   * Return false to switch off the feature whose class is given, for this language.
   */
  boolean isRefactoringEnabled(@NotNull Class<?> refactoringClass);
}
