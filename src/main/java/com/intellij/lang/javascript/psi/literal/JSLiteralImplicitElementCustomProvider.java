package com.intellij.lang.javascript.psi.literal;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;

import org.jetbrains.annotations.NotNull;

/**
 * Adds implicit elements for string literals that it recognizes by their tree alone.
 */
public interface JSLiteralImplicitElementCustomProvider {
  /**
   * Whether the literal node may get implicit elements; decides if the literal keeps a stub.
   */
  boolean checkIfCandidate(@NotNull ASTNode literalNode);

  /**
   * Writes the implicit elements of a literal that checkIfCandidate accepted into outIndexingData.
   */
  void fillIndexingDataForCandidate(@NotNull JSLiteralExpression literal, @NotNull JSElementIndexingData outIndexingData);
}
