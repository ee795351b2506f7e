/*
 * Describes a flag layout as an ordered array of elements. Each element's bit offset is the sum of
 * the sizes of the elements before it, so the order matters. The second constructor appends new
 * elements after the base layout's elements, which keeps the base fields at their existing
 * offsets.
 */
package com.intellij.lang.javascript.index.flags;

import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;

public class FlagsStructure {
  public final static FlagsStructure EMPTY = new FlagsStructure();

  @NotNull
  private final FlagsStructureElement[] myElements;

  public FlagsStructure(@NotNull FlagsStructureElement... elements) {
    myElements = elements;
  }

  public FlagsStructure(@NotNull FlagsStructure baseStructure, FlagsStructureElement... elements) {
    myElements = ArrayUtil.mergeArrays(baseStructure.getElements(), elements);
  }

  /**
   * Total bit width of the layout; for one Boolean element and an enum set of three constants this
   * is 1 + 3 = 4.
   */
  public int size() {
    int result = 0;
    for (FlagsStructureElement element : myElements) {
      result += element.size();
    }
    return result;
  }

  @NotNull
  public FlagsStructureElement[] getElements() {
    return myElements;
  }
}
