/*
 * Narrows a type through a call to a user-defined type predicate, such as a function returning "x
 * is Foo". The predicate type is taken from the expression when the operation is built and
 * expanded in the apply context later. Narrowing happens only if the predicate's parameter index,
 * or the this marker, is among the candidate argument positions. A predicate with an exact guard
 * type then narrows through the context's subtype-based narrowing, with any handled separately.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;

import gnu.trove.TIntHashSet;

import org.jetbrains.annotations.NotNull;

public final class JSNarrowTypeByTypePredicateOperation extends JSConditionalTypeOperationBase {
  /**
   * Marks the receiver in the candidate set. A negative value cannot clash with a real parameter
   * index, because negative indices are rejected below.
   */
  public static final int THIS_ARGUMENT = -1;
  /**
   * Positions a predicate parameter must occupy for this operation to narrow. A predicate on
   * parameter 1 only narrows if 1 is in this set.
   */
  @NotNull private final TIntHashSet myPredicateCandidateArguments;
  @NotNull private final JSType myExpressionType;

  public JSNarrowTypeByTypePredicateOperation(@NotNull JSTypeOperation prev, @NotNull JSExpression expression, @NotNull TIntHashSet arguments, boolean assumeTrue) {
    super(prev, assumeTrue);
    myExpressionType = JSTypeGuardUtil.getOperationType(expression);
    myPredicateCandidateArguments = arguments;
  }

  @Override
  @NotNull
  protected JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // If the expanded type is not a type predicate, for example a plain boolean return, the
    // incoming type is returned unchanged.
    final JSType expressionJSType = context.expandOperationType(myExpressionType);
    if (!(expressionJSType instanceof TypeScriptTypePredicateTypeImpl)) {
      return type;
    }

    final TypeScriptTypePredicateTypeImpl typePredicate = (TypeScriptTypePredicateTypeImpl)expressionJSType;
    if (typePredicate.isThisParameter()) {
      if (!myPredicateCandidateArguments.contains(THIS_ARGUMENT)) {
        return type;
      }
    } else {
      int index = typePredicate.getParameterIndex();
      if (index < 0 || !myPredicateCandidateArguments.contains(index)) {
        return type;
      }
    }

    // A null exact guard type means the guard type gives no exact target, so no narrowing is done.
    JSType guardType = JSTypeGuardChecker.getExactType(typePredicate.getGuardType());
    if (guardType == null) return type;
    // When the source is any and the guard is a function or object type, the type is left as any.
    if (JSTypeGuardUtil.isSourceTypeAnyAndTargetTypeFunctionOrObject(JSTypeUtils.unwrapType(type), guardType)) {
      return type;
    }

    // Any becomes the guard type in the true branch and is left untouched in the false branch.
    if (JSTypeUtils.unwrapType(type) instanceof JSAnyType) {
      return myAssumeTrue ? guardType : type;
    }

    // Narrowing is driven by TypeScript subtyping in the current subtyping context, passed in as
    // the relation callback.
    JSType narrowedType = context.getNarrowedType(type,
                                                  guardType,
                                                  myAssumeTrue,
                                                  (t1, t2) -> TypeScriptTypeRelations.isTypeSubtypeOf(t1, t2, context.getSubtypingProcessingContext()));
    return context.processNeverType(type, narrowedType);
  }

  @Override
  protected boolean checkOwnEquality(@NotNull JSTypeOperation sameTypeOperation) {
    JSNarrowTypeByTypePredicateOperation other = (JSNarrowTypeByTypePredicateOperation)sameTypeOperation;
    // Two predicate operations match only with the same candidate positions and an equal
    // expression type.
    return myPredicateCandidateArguments.equals(other.myPredicateCandidateArguments) && checkTypeEquals(myExpressionType, other.myExpressionType);
  }
}
