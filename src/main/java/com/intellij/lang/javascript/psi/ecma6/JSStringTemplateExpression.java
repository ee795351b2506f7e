package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSArgumentsHolder;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A template literal with substitutions: `a${b}c`.
 */
public interface JSStringTemplateExpression extends JSLiteralExpression, JSArgumentsHolder {
  /**
   * Never null, so callers iterate it without a check.
   */
  @NotNull
  TextRange[] getStringRanges();

  /**
   * The index that the first substitution has among the arguments of a tagged template call, which
   * get the array of the strings first.
   */
  default int getFirstArgumentIndex() {
    // Example: in tag`a${x}b`, argument 0 is the array of strings and x is argument 1.
    return 1;
  }

  @Override
  @NotNull
  JSExpression[] getArguments();

  @Nullable
  IElementType getDelimiter();
}
