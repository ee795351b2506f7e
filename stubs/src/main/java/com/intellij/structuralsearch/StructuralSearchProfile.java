// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.CompiledPattern;
import com.intellij.structuralsearch.impl.matcher.compiler.GlobalCompilingVisitor;
import com.intellij.structuralsearch.impl.matcher.predicates.MatchPredicate;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

/**
 * Structural search in one language ({@code structuralsearch.profile}): the search engine takes the profile of the
 * pattern's language to compile the pattern and to check the constraints of its variables.
 */
public abstract class StructuralSearchProfile {
  public abstract boolean isMyLanguage(@NotNull Language language);

  /**
   * A new pattern for this language, before it is compiled.
   */
  @NotNull
  public abstract CompiledPattern createCompiledPattern();

  /**
   * Sets up the handlers of the pattern's top-level elements and their children in the visitor's context.
   */
  public abstract void compile(PsiElement @NotNull [] elements, @NotNull GlobalCompilingVisitor globalVisitor);

  /**
   * The language's own checks of what a pattern variable matches, by its constraint; none by default.
   */
  @NotNull
  public List<MatchPredicate> getCustomPredicates(@NotNull MatchVariableConstraint constraint,
                                                  @NotNull String name,
                                                  @NotNull MatchOptions options) {
    return Collections.emptyList();
  }
}
