/*
 * Pairs a type with the overload signature it came from, if any, so that generics in the type can
 * later be resolved against a concrete call. evaluateGenerics passes the type, the signature and
 * the call to the dialect's generic evaluator, which it finds through the call's PSI context.
 */
package com.intellij.lang.javascript.ecmascript6.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeWithSignature {
  @Nullable private final JSFunctionItem myFunction;
  @NotNull private final JSType myType;

  public JSTypeWithSignature(@NotNull JSType type) {
    this(type, null);
  }

  public JSTypeWithSignature(@NotNull JSType jsType, @Nullable JSFunctionItem matchedFunction) {
    myFunction = matchedFunction;
    myType = jsType;
  }

  @Nullable
  public JSFunctionItem getFunction() {
    return myFunction;
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  @NotNull
  public JSType evaluateGenerics(@Nullable JSCallItem callItem, int index, boolean inferCallGenerics) {
    // Without a call there is nothing to infer from, so the stored type is returned unevaluated.
    if (callItem == null) {
      return myType;
    }

    boolean autoSubstitute = inferCallGenerics;
    JSGenericTypesEvaluator.GenericEvaluationContext context = new JSGenericTypesEvaluator.GenericEvaluationContext(null, index, autoSubstitute);
    return JSDialectSpecificHandlersFactory.forElement(callItem.getPsiContext()).getTypeEvaluationHelper().getGenericTypeEvaluator().evaluateGenerics(myType, callItem, myFunction, context);
  }

  public int resolvedHashCode() {
    // The function adds its ordinary hash and the type adds its resolved hash. Pairs with the same
    // function and equivalent resolved types therefore hash alike.
    return Objects.hash(myFunction, myType.resolvedHashCode());
  }

}
