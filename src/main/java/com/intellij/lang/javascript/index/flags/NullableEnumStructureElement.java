package com.intellij.lang.javascript.index.flags;

import org.jetbrains.annotations.Nullable;

/**
 * An enum value or null: null is stored as 0, a constant as its ordinal plus one.
 */
public class NullableEnumStructureElement<T extends Enum<T>> extends FlagsStructureElement<T> {
  private final T[] myEnumConstants;

  public NullableEnumStructureElement(Class<T> enumClass) {
    // Holds one more value than there are constants, to leave room for null. An enum with 3
    // constants needs 4 values, so 2 bits.
    super(binaryLog(enumClass.getEnumConstants().length + 1));
    myEnumConstants = enumClass.getEnumConstants();
  }

  @Nullable
  @Override
  public T getObject(int value) {
    // Value must lie between 0 and the number of constants. A larger value throws
    // ArrayIndexOutOfBoundsException.
    return value == 0 ? null : myEnumConstants[value - 1];
  }

  @Override
  public int getValue(@Nullable T object) {
    return object == null ? 0 : object.ordinal() + 1;
  }
}
