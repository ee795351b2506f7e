/*
 * Gives HEREDOC nodes from the Nashorn parser the string type and passes every other expression to
 * the JavaScript rules.
 */
package com.intellij.lang.javascript.nashorn.resolve;

import com.intellij.lang.javascript.nashorn.NashornJSElementTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;

import org.jetbrains.annotations.NotNull;

/**
 * Evaluates types in Nashorn scripts: a here document is a string.
 */
public class NashornJSTypeEvaluator extends JSTypeEvaluator {
  public NashornJSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    super(context, processor, JSTypeEvaluationHelper.DEFAULT);
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    // The null check comes first because getNode() is called on the expression.
    if (rawqualifier != null && rawqualifier.getNode().getElementType() == NashornJSElementTypes.HEREDOC) {
      // The type source points at the here document itself.
      addType(new JSStringType(true, JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSTypeContext.INSTANCE), rawqualifier);
      // It returns true only after the type has been added, and other expressions fall through to
      // the base evaluation.
      return true;
    }
    return super.evaluateDialectSpecificTypes(rawqualifier);
  }
}
