/*
 * Narrows a type in the true or false branch of a truthiness test. applyForPrevType keeps only the
 * parts of the incoming type that can be truthy, or falsy when assumeTrue is false, then hands the
 * result to processNeverType. In the true branch the not-null, not-undefined decorators are merged
 * into those inferred by the base class.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeFacts;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSNarrowTypeByTruthinessOperation extends JSConditionalTypeOperationBase {
  public JSNarrowTypeByTruthinessOperation(@NotNull JSTypeOperation prev, boolean assumeTrue) {
    super(prev, assumeTrue);
  }

  @Override
  @NotNull
  protected JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
    // The strict-null-checks flag from the context is passed to the fact filter, so how null and
    // undefined are dropped depends on that setting.
    final JSType typeWithFact = JSTypeFacts.TYPE_FACTS.getTypeWithFact(type, myAssumeTrue ? JSTypeFacts.SimpleFact.Truthy : JSTypeFacts.SimpleFact.Falsy,
                                                                       context.getContextReference(), context.strictNullChecks());
    return context.processNeverType(type, typeWithFact);
  }

  @Override
  @NotNull
  protected Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context) {
    Set<JSDecoratedType.TypeDecoration> prev = super.inferTypeDecoratorsImpl(context);
    if (!myAssumeTrue) {
      return prev;
    }
    return mergeSimilarDecorators(JSTypeGuardChecker.NOTNULL_NOTUNDEFINED, prev);
  }

  @Override
  protected boolean checkOwnEquality(@NotNull JSTypeOperation sameTypeOperation) {
    // The class declares no fields of its own, so any two instances match on their own state.
    return true;
  }
}
