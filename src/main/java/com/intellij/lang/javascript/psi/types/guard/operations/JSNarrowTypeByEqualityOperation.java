/*
 * Narrows a variable's type on the true or false branch of an equality comparison, for both the
 * strict and the loose operators. The constructor records the other operand's type, whether the
 * operator is loose, and the decorations JSTypeGuardChecker derives for a null or undefined
 * operand. applyForPrevType expands the operand type at apply time. A null or undefined operand
 * goes through type facts. On the true branch the union is filtered to comparable members; on the
 * false branch a matching unit literal is removed.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeFacts;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Processes === and !== operators, and == and != operators
 */
public final class JSNarrowTypeByEqualityOperation extends JSConditionalTypeOperationBase {
  @NotNull private final JSType myExpressionType;
  @NotNull private final Set<JSDecoratedType.TypeDecoration> myDecorations;

  /**
   * Set for == and !=, the loose operators, where null and undefined compare equal to each other.
   */
  private final boolean myDoubleEquals;

  public JSNarrowTypeByEqualityOperation(@NotNull JSTypeOperation prev,
                                         @NotNull IElementType sign,
                                         @NotNull JSExpression expression,
                                         boolean assumeTrue) {
    super(prev, assumeTrue);
    myExpressionType = JSTypeGuardUtil.getOperationType(expression);
    myDoubleEquals = sign == JSTokenTypes.EQEQ || sign == JSTokenTypes.NE;
    myDecorations = JSTypeGuardChecker.getDecoratorsForNullOrUndefinedExpression(myDoubleEquals, expression, myAssumeTrue);
  }

  @Override
  @NotNull
  protected JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // Only unions and unit types can be narrowed; any other type, such as a plain string, passes
    // through unchanged.
    if (!(type instanceof JSUnionType) &&
        !JSTypeGuardUtil.isUnitType(type)) {
      return type;
    }

    JSType valueType = context.expandOperationType(myExpressionType);
    if (valueType == null) return type;

    if (JSCompositeTypeBaseImpl.isNullOrUndefinedType(valueType)) {
      boolean valueIsNull = valueType instanceof JSNullType;
      // With a loose operator, null and undefined are treated as one fact. For example, x !=
      // undefined on the true branch gives NEUndefinedOrNull. With a strict operator, null and
      // undefined are split apart, so x === null assumed true gives EQNull.
      JSTypeFacts.SimpleFact facts = myDoubleEquals ? myAssumeTrue ? JSTypeFacts.SimpleFact.EQUndefinedOrNull :
                                                    JSTypeFacts.SimpleFact.NEUndefinedOrNull :
                                     valueIsNull ? myAssumeTrue ? JSTypeFacts.SimpleFact.EQNull : JSTypeFacts.SimpleFact.NENull :
                                     myAssumeTrue ? JSTypeFacts.SimpleFact.EQUndefined : JSTypeFacts.SimpleFact.NEUndefined;
      // An any type is kept as it is instead of going through the type facts.
      return type instanceof JSAnyType ? type :
             JSTypeFacts.TYPE_FACTS.getTypeWithFact(type, facts, context.getContextReference(), context.strictNullChecks());
    }

    if (myAssumeTrue) {
      // With a loose operator, a member also survives if getting it past the coercion check with
      // the operand succeeds, not only if it is comparable.
      JSType narrowType = TypeScriptTypeRelations.filterType(type,
                                                             (el) -> {
                                                               return myDoubleEquals
                                                                      ? TypeScriptTypeRelations.isCoercibleUnderDoubleEquals(el, valueType) ||
                                                                        TypeScriptTypeRelations.areTypesComparable(el, valueType, context.getProcessingContext())
                                                                      : TypeScriptTypeRelations.areTypesComparable(el, valueType, context.getProcessingContext());
                                                             },
                                                             context.getContextReference());
      // If filtering leaves never, the unnarrowed type is returned. Otherwise primitives in the
      // result are replaced with literals based on the operand type.
      return narrowType instanceof TypeScriptNeverJSTypeImpl ? type :
             JSTypeGuardUtil.replacePrimitivesWithLiterals(narrowType, valueType, context.getContextReference());
    }
    else {
      // On the false branch, narrowing only happens against a unit operand. For example, "a"|"b"
      // with x !== "a" drops the member whose regular literal type is equivalent to "a", which
      // leaves "b".
      if (JSTypeGuardUtil.isUnitType(valueType)) {
        JSType regularType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(valueType);
        JSType resultType = TypeScriptTypeRelations.filterType(type,
                                                               (el) -> {
                                                                 JSType literalType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(el);
                                                                 // Members whose regular literal type is null are
                                                                 // filtered out as well.
                                                                 return literalType != null &&
                                                                        !literalType.isEquivalentTo(regularType, null, true);
                                                               },
                                                               context.getContextReference());
        // The filtered result is handed to processNeverType along with the original type.
        return context.processNeverType(type, resultType);
      }
    }

    return type;
  }

  @Override
  @NotNull
  public Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context) {
    // Adds this operation's null or undefined decorations to those inferred for the previous
    // operations.
    return mergeSimilarDecorators(myDecorations, super.inferTypeDecoratorsImpl(context));
  }

  @Override
  protected boolean checkOwnEquality(@NotNull JSTypeOperation sameTypeOperation) {
    JSNarrowTypeByEqualityOperation operation = (JSNarrowTypeByEqualityOperation)sameTypeOperation;
    // Only the operand type and the loose-operator flag are compared here; the recorded
    // decorations are not.
    return checkTypeEquals(myExpressionType, operation.myExpressionType) &&
           myDoubleEquals == operation.myDoubleEquals;
  }
}
