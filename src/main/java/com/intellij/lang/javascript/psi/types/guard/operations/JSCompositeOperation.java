/*
 * Applies several sub-operations to the same input type and collects their results.
 * getTypeFromOperations collapses to the context's declared type when any sub-operation is a
 * declared-type operation or returns that type. The exception is an auto variable with no real
 * type: there, declared-type results are skipped and used only if nothing else remains. addFlat
 * builds operand lists by inlining composites of a given class and dropping NO_OPERATION.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class JSCompositeOperation extends JSCacheableTypeOperation {

  private static boolean shouldUseDeclaredType(@NotNull Collection<JSTypeOperation> operations) {
    for (JSTypeOperation op : operations) {
      if (JSDeclaredTypeOperation.isDeclaredTypeOperation(op)) return true;
    }
    return false;
  }

  public static @NotNull List<JSType> getTypeFromOperations(@NotNull JSApplyTypeOperationContext context,
                                                            @NotNull Collection<JSTypeOperation> operations,
                                                            @NotNull JSType jsType) {
    // For such variables the declared type must not override what the other operations compute.
    final boolean autoVariableWithoutRealType = context.isAutoVariableType() && context.getRealType() == null;
    if (!autoVariableWithoutRealType && shouldUseDeclaredType(operations)) {
      return Collections.singletonList(context.getDeclaredType());
    }
    var result = new ArrayList<JSType>(operations.size());
    boolean hasDeclaredTypeIgnored = false;
    for (final JSTypeOperation o : operations) {
      final JSType opType = o.apply(context, jsType);
      // Compared by identity, so only the exact declared type instance counts.
      if (opType == context.getDeclaredType()) {
        if (autoVariableWithoutRealType) {
          hasDeclaredTypeIgnored = true;
          continue;
        }
        return Collections.singletonList(context.getDeclaredType());
      }
      result.add(opType);
    }

    // Example: auto variable, no real type, both operations return the declared type, so the
    // result is the declared type alone. If one returned T instead, the result is [T].
    if (result.isEmpty() && hasDeclaredTypeIgnored) {
      return Collections.singletonList(context.getDeclaredType());
    }

    return result;
  }

  abstract @NotNull Collection<JSTypeOperation> getOperations();

  public static <T extends JSCompositeOperation> void addFlat(@NotNull Collection<JSTypeOperation> results,
                                                              @NotNull JSTypeOperation currentOp,
                                                              @NotNull Class<T> compositeClass) {
    if (compositeClass.isInstance(currentOp)) {
      // Inlines only one level: operations inside the added composite are not flattened further.
      results.addAll(((JSCompositeOperation)currentOp).getOperations());
    }
    else if (currentOp != JSEmptyOperation.NO_OPERATION) {
      results.add(currentOp);
    }
  }

  @Override
  public String toString() {
    return getName() + "(" + StringUtil.join(getOperations(), ", ") + ")";
  }
}
