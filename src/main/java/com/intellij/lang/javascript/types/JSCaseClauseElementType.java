package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.impl.JSCaseClauseImpl;

import org.jetbrains.annotations.NotNull;

/**
 * A "case" or "default" clause of a switch statement with its statements.
 */
public class JSCaseClauseElementType extends JSCompositeElementType {
  public JSCaseClauseElementType() {
    super("CASE_CLAUSE");
  }

  /**
   * Each case or default clause in the tree becomes a new node built with this type.
   */
  @Override
  @NotNull
  public ASTNode createCompositeNode() {
    return new JSCaseClauseImpl(this);
  }
}
