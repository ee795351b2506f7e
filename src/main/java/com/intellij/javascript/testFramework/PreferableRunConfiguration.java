package com.intellij.javascript.testFramework;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A run configuration that may be chosen over another one made from the same place (e.g. a test runner's over a
 * plain Node.js one for a test file).
 */
public interface PreferableRunConfiguration {
  /**
   * True when this configuration should be chosen over otherRc, both made from sourceElement.
   */
  boolean isPreferredOver(@NotNull RunConfiguration otherRc, @NotNull PsiElement sourceElement);
}
