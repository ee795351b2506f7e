/*
 * Base for guard operations that represent one branch of a condition over a previous operation;
 * two of them are inverses when they share class and previous node, take opposite branches and the
 * subclass reports equal own data, and merging a condition yields its previous operation.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSConditionalTypeOperationBase extends JSChainedTypeOperationBase implements JSConditionalTypeOperation {

  final boolean myAssumeTrue;

  JSConditionalTypeOperationBase(@NotNull JSTypeOperation prev, boolean assumeTrue) {
    super(prev);
    myAssumeTrue = assumeTrue;
  }

  @Override
  public final boolean isInverse(@NotNull JSTypeOperation operation) {
    if (getClass() != operation.getClass()) return false;
    JSConditionalTypeOperationBase rOp = (JSConditionalTypeOperationBase)operation;
    if (myAssumeTrue == rOp.myAssumeTrue) return false;
    JSTypeOperation prev = getPrev();
    JSTypeOperation rPrev = rOp.getPrev();
    // Identity comparison: both branches must hang off the very same previous node, not merely an
    // equal one.
    if (prev != rPrev) return false;
    return checkOwnEquality(operation);
  }

  protected abstract boolean checkOwnEquality(@NotNull JSTypeOperation operation);

  final boolean checkTypeEquals(@NotNull final JSType lObject, @Nullable final JSType rObject) {
    return lObject.isEquivalentTo(rObject, null, false);
  }

  @Override
  public @NotNull JSTypeOperation mergeCondition() {
    return getPrev();
  }
}
