/*
 * Stores a single enum constant in a field whose width comes from binaryLog of the constant count.
 * Writing stores the constant's ordinal, and reading uses the stored value as an index into the
 * cached constants.
 */
package com.intellij.lang.javascript.index.flags;

import org.jetbrains.annotations.NotNull;

public class EnumStructureElement<T extends Enum<T>> extends FlagsStructureElement<T> {
  private final Class<T> myEnumClass;
  private final T[] myCachedEnumConstants;

  public EnumStructureElement(Class<T> enumClass) {
    super(binaryLog(enumClass.getEnumConstants().length));
    myEnumClass = enumClass;
    myCachedEnumConstants = enumClass.getEnumConstants();
  }

  @Override
  @NotNull
  public T getObject(int value) {
    // A stored value beyond the last ordinal throws ArrayIndexOutOfBoundsException instead of
    // returning null.
    return myCachedEnumConstants[value];
  }

  @Override
  public int getValue(T object) {
    return object.ordinal();
  }

  public Class<T> getEnumClass() {
    return myEnumClass;
  }
}
