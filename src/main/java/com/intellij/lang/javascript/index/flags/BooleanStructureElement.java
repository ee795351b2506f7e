/*
 * Maps a Boolean to a one-bit flag field: true is written as 1 and false as 0, and any read value
 * other than 1 gives false.
 */
package com.intellij.lang.javascript.index.flags;

import org.jetbrains.annotations.NotNull;

public class BooleanStructureElement extends FlagsStructureElement<Boolean> {

  public BooleanStructureElement() {
    super(1);
  }

  @NotNull
  @Override
  public Boolean getObject(int value) {
    return value == 1 ? Boolean.TRUE : Boolean.FALSE;
  }

  @Override
  public int getValue(Boolean object) {
    return object ? 1 : 0;
  }
}
