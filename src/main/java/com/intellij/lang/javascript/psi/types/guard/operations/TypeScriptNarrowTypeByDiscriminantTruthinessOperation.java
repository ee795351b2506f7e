/*
 * A conditional flow step that narrows a union by whether one discriminant property is truthy. It
 * first checks that the property discriminates the declared type. Only then does it ask the
 * context to narrow each member by applying the truthiness fact to that member's property type.
 * Subclasses may replace the check or the narrowing, but applyForPrevType itself is final, so the
 * order is fixed: the check always comes first.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeFacts;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Narrows a union by the truthiness of one of its discriminant properties, as in if (x.error): the
 * members whose property cannot be truthy (or falsy) are dropped.
 */
public class TypeScriptNarrowTypeByDiscriminantTruthinessOperation extends JSConditionalTypeOperationBase {
  @NotNull protected final String myPropertyName;

  public TypeScriptNarrowTypeByDiscriminantTruthinessOperation(@NotNull JSTypeOperation prev, @NotNull String propertyName, boolean assumeTrue) {
    super(prev, assumeTrue);
    myPropertyName = propertyName;
  }

  @NotNull
  @Override
  protected final JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // When the check fails the type passes through unchanged, so a property that does not
    // discriminate the declared union makes this step a no-op.
    if (!checkDiscriminant(context, type, context.getDeclaredType())) {
      return type;
    }
    return narrowTypeByDiscriminantTruthiness(context, type);
  }

  /**
   * Whether the property discriminates the members of the declared (top owner) type.
   */
  protected boolean checkDiscriminant(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type, @NotNull JSType topOwnerType) {
    return JSTypeGuardUtil.checkReferenceDiscriminantType(context, type, topOwnerType, myPropertyName);
  }

  @NotNull
  protected JSType narrowTypeByDiscriminantTruthiness(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // assumeTrue picks the branch: the true branch keeps property types that can be truthy, and
    // the false branch keeps those that can be falsy.
    JSTypeFacts.SimpleFact fact = myAssumeTrue ? JSTypeFacts.SimpleFact.Truthy : JSTypeFacts.SimpleFact.Falsy;
    return context.narrowTypeByDiscriminant(type, myPropertyName, propertyType -> {
      // The strict-null-checks setting is passed on, so whether null and undefined count among the
      // falsy types follows that setting.
      JSType narrowed = JSTypeFacts.TYPE_FACTS.getTypeWithFact(propertyType, fact, context.getContextReference(), context.strictNullChecks());
      // Both the original and the narrowed property type go to processNeverType, so the context
      // decides what a narrowing to nothing means for that member.
      return context.processNeverType(propertyType, narrowed);
    });
  }

  @Override
  protected boolean checkOwnEquality(@NotNull JSTypeOperation sameTypeOperation) {
    // Only the property name is compared here.
    return myPropertyName.equals(((TypeScriptNarrowTypeByDiscriminantTruthinessOperation)sameTypeOperation).myPropertyName);
  }
}
