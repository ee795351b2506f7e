package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSExpression;

import org.jetbrains.annotations.Nullable;

/**
 * A tagged template: tag`text`.
 */
public interface ES6TaggedTemplateExpression extends JSCallLikeExpression {
  @Nullable
  JSExpression getTag();

  @Nullable
  JSStringTemplateExpression getTemplateExpression();

  /**
   * The tag gets the array of the strings first, so the substitutions start at the second parameter.
   */
  @Override
  default int getFirstArgumentIndex() {
    // Example: in tag`a${x}b${y}`, x is argument 1 and y argument 2.
    return 1;
  }
}
