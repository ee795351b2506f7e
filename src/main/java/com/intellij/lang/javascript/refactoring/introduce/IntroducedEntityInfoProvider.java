package com.intellij.lang.javascript.refactoring.introduce;

import org.jetbrains.annotations.NotNull;

/**
 * Knows about the entity an introduce refactoring is going to create, e.g. which names suit it.
 */
public interface IntroducedEntityInfoProvider {
  /**
   * Names for the new entity, the best first; unique in the scope.
   */
  String @NotNull [] suggestCandidateNames();
}
