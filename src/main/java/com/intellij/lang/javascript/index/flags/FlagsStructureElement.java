package com.intellij.lang.javascript.index.flags;

/**
 * One value packed into a fixed number of bits of a flags word.
 */
public abstract class FlagsStructureElement<T> {
  private final int mySize;

  protected FlagsStructureElement(int size) {
    mySize = size;
  }

  /**
   * The number of bits the value takes.
   */
  public int size() {
    return mySize;
  }

  /**
   * The value stored as the given bits.
   */
  public abstract T getObject(int value);

  /**
   * The bits that store the value; they must fit in size() bits.
   */
  public abstract int getValue(T object);

  /**
   * The number of bits needed to store count different values (0 for a single value).
   */
  protected static int binaryLog(int count) {
    int bits = 0;
    while ((1 << bits) < count) bits++;
    return bits;
  }
}
