/*
 * Declares the context that type-guard operations consult while narrowing a type: declared and
 * real types, processing contexts, null-check mode, evolving-array helpers, discriminant narrowing
 * and a result cache. In the property-append operation, expandOperationType resolves the stored
 * expression type, and getContextReference supplies the expression handed to appendProperty.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSApplyTypeOperationContext {
  @NotNull
  JSType getDeclaredType();

  @Nullable
  JSType getRealType();

  @NotNull
  ProcessingContext getProcessingContext();

  ProcessingContext getSubtypingProcessingContext();

  @NotNull
  JSExpression getContextReference();

  JSType processNeverType(@Nullable JSType prevType, @Nullable JSType newType);

  boolean strictNullChecks();

  @NotNull
  JSType getNarrowedType(@NotNull JSType anyNotNull,
                         @NotNull JSType baseType,
                         final boolean shouldInnerTypeCompatibleWithOuterType,
                         @NotNull JSTypeGuardChecker.TypeRelation relation);

  @NotNull
  JSTypeSource getDefaultTypeSource();

  @NotNull
  JSType getEvolvingArrayType(@NotNull JSType type);

  boolean isEvolvingArrayType(@NotNull JSType prevType);

  @NotNull
  JSType finalizeEvolvingArrayType(@NotNull JSType prevType);

  boolean isAutoArrayType();

  boolean isAutoVariableType();

  @NotNull
  JSType narrowTypeByDiscriminant(@NotNull JSType prevType,
                                  @NotNull String discriminant,
                                  @NotNull Function<JSType,JSType> unnarrowedTypeConsumer);

  /**
   * A null result makes the property-append operation skip appending and return its previous type
   * unchanged.
   */
  @Nullable
  JSType expandOperationType(@NotNull JSType operationType);

  /**
   * Takes the same operation and previous-type pair under which putCacheResult stores a result.
   */
  @Nullable // Is @Nullable here ok? Or should we return @NotNull JSType.UNKNOWN type instead?
  JSType getCachedResult(@NotNull JSTypeOperation operation, @NotNull JSType prevType);

  /**
   * The stored result is non-null, so a later null from getCachedResult cannot come from this
   * method.
   */
  void putCacheResult(@NotNull JSTypeOperation operation, @NotNull JSType prevType, @NotNull JSType result);
}
