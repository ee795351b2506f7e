/*
 * Provides a base for types that wrap another type and pass their work on to it. Traversal,
 * assignability, equivalence and type text all go to getOriginalType. The resolved hash mixes the
 * concrete class with the wrapped type's hash.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSWrapperTypeBase extends JSTypeBaseImpl implements JSWrapperType {
  protected JSWrapperTypeBase(@NotNull JSTypeSource source) {
    super(source);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    getOriginalType().accept(visitor);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(getOriginalType()));
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    return getOriginalType().isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // The cast means this only works when type is also a JSWrapperTypeBase; equivalence is then
    // decided by the two wrapped types.
    return getOriginalType().isEquivalentTo(((JSWrapperTypeBase)type).getOriginalType(), context, allowResolve);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append(getOriginalType().getTypeText(format));
  }

  /**
   * Returns the wrapped type's distributed result in place of this wrapper when it differs. If
   * distribution gives back the same wrapped type, or the wrapped type is not a JSDistributedType,
   * the wrapper itself is returned.
   */
  public @NotNull JSType distributeType() {
    final JSType originalType = getOriginalType();
    if (originalType instanceof JSDistributedType) {
      final JSType afterType = ((JSDistributedType)originalType).distributeType();
      final JSType type = afterType == originalType ? this : afterType;
      //noinspection ConstantConditions
      return type;
    }
    //noinspection ConstantConditions
    return this;
  }
}
