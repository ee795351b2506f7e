package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tuple type [A, B?, ...C[]]: an array with a type per position. The last member may be a spread.
 */
public interface JSTupleType extends JSType {
  /**
   * Members in order; a spread, if any, is the last one.
   */
  @NotNull
  List<JSType> getTypes();

  /**
   * The index of the first optional member, or -1 when there is none.
   */
  int getOptionalStart();

  /**
   * For [A, B?] and for [A, ...B[]] this is 1.
   */
  int getMinLength();

  /**
   * The largest number of members, Integer.MAX_VALUE when the tuple ends with a spread.
   */
  int getMaxLength();

  boolean isReadonly();

  @Nullable
  JSType getTypeByIndex(int index);

  boolean hasTypeByIndex(int index);

  /**
   * The tuple of the members after the first length members.
   */
  @Nullable
  JSType excludePrefix(int length);

  /**
   * The array type of the union of the member types.
   */
  @NotNull
  JSType toArrayType(boolean allowResolve);
}
