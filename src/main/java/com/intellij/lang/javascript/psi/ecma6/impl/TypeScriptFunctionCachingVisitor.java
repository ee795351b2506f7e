package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSFunctionBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionCachedData;
import com.intellij.lang.javascript.psi.impl.JSFunctionNodesVisitor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType;
import com.intellij.lang.javascript.psi.util.JSUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The walk of a TypeScript function body: a returned expression is kept by its index and
 * evaluated in the strict (TypeScript) way when the return type is needed, since the declared
 * types of the function take precedence over anything inferred.
 */
public class TypeScriptFunctionCachingVisitor extends JSFunctionNodesVisitor {
  /**
   * Counts the countable returned expressions; each one gets the next index in visit order, 0, 1,
   * 2.
   */
  private int myReturnedExpressions;

  public TypeScriptFunctionCachingVisitor(@NotNull final JSFunctionBaseImpl<?> function,
                                          @NotNull final JSFunctionCachedData cachedData,
                                          @NotNull final List<JSFunction> nestedFunctions) {
    super(function, cachedData, nestedFunctions);
  }

  /**
   * A countable returned expression gives a type standing for the expression evaluated later;
   * any other gives its own type, or {@code any}.
   */
  @Override
  @Nullable
  protected JSType getTypeFromReturnedExpression(@NotNull final ASTNode context, @Nullable final JSExpression expression) {
    final JSExpression returned = JSUtils.unparenthesize(expression);
    // Without an expression there is nothing to type, so no type is contributed.
    if (returned == null) return null;
    if (JSReturnedExpressionType.isCountableReturnedExpression(returned)) {
      // The current index is used, then the counter moves on: the first countable return gets 0
      // and the second gets 1.
      return new JSReturnedExpressionType(myReturnedExpressions++, JSTypeSourceFactory.createTypeSource(myFunction, true));
    }
    final JSType type = super.getTypeFromReturnedExpression(context, returned);
    // Never null past this point, since an untyped expression counts as any.
    return type != null ? type : JSAnyType.get(context.getPsi(), true);
  }
}
