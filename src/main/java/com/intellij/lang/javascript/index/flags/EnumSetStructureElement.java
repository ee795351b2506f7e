/*
 * Encodes a set of enum constants as a bitmask with one bit per constant, where bit i stands for
 * the constant at index i of getEnumConstants. The field width equals the constant count.
 */
package com.intellij.lang.javascript.index.flags;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class EnumSetStructureElement<T extends Enum<T>> extends FlagsStructureElement<EnumSet<T>> {
  private final Class<T> myEnumClass;

  public EnumSetStructureElement(Class<T> enumClass) {
    super(enumClass.getEnumConstants().length);
    // The shift 1 << i puts bit 31 in the int sign bit, so the enum may have at most 31 constants.
    assert enumClass.getEnumConstants().length < 32 : "getObject/getValue are ints";
    myEnumClass = enumClass;
  }

  @NotNull
  @Override
  public EnumSet<T> getObject(int value) {
    EnumSet<T> result = EnumSet.noneOf(myEnumClass);
    final T[] constants = myEnumClass.getEnumConstants();
    for (int i = 0; i < constants.length; i++) {
      // Bits at or above the constant count are ignored: with three constants, value 0b1101 yields
      // only constants 0 and 2.
      if ((value & (1 << i)) != 0) {
        result.add(constants[i]);
      }
    }
    return result;
  }

  @Override
  public int getValue(EnumSet<T> object) {
    int result = 0;
    final T[] constants = myEnumClass.getEnumConstants();
    for (int i = 0; i < constants.length; i++) {
      if (object.contains(constants[i])) {
        result |= 1 << i;
      }
    }
    return result;
  }
}
