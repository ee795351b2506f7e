/*
 * Represents a TypeScript non-null assertion wrapping one inner expression.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNotNullExpression;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

public class TypeScriptNotNullExpressionImpl extends JSExpressionImpl implements TypeScriptNotNullExpression {
  public TypeScriptNotNullExpressionImpl(IElementType elementType) {
    super(elementType);
  }

  @Nullable
  @Override
  public JSExpression getExpression() {
    // Returns the first child whose element type is in the expression set, or null when none is
    // present.
    return (JSExpression)findPsiChildByType(JSElementTypes.EXPRESSIONS);
  }
}
