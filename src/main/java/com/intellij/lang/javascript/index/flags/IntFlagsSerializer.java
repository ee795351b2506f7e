/*
 * Reads and writes one element's field inside an int of packed flags laid out by a FlagsStructure.
 * Both methods walk the elements in order and add up their sizes to find the field's offset.
 * Elements are matched by identity, so the caller must pass the same instance that was put into
 * the structure; otherwise IllegalArgumentException is thrown.
 */
package com.intellij.lang.javascript.index.flags;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class IntFlagsSerializer {
  public static IntFlagsSerializer INSTANCE = new IntFlagsSerializer();

  private IntFlagsSerializer() {
  }

  @Contract(pure = true)
  public <T> int writeValue(@NotNull FlagsStructure structure, @NotNull FlagsStructureElement<T> structureElement, T value, int flags) {
    int offset = 0;
    for (FlagsStructureElement<?> element : structure.getElements()) {
      if (element == structureElement) {
        int intValue = structureElement.getValue(value);
        intValue <<= offset;
        // Example: with a 1-bit element before a 3-bit target, the offset is 1 and the mask is
        // 0b1110. The old bits there are cleared before the shifted value is ORed in, and all
        // other bits of flags are kept.
        int mask = ((1 << structureElement.size()) - 1) << offset;
        return (flags & ~mask) | intValue;
      }
      offset += element.size();
    }
    throw new IllegalArgumentException("structureElement was not found in its container");
  }

  @Contract(pure = true)
  public <T> T readValue(@NotNull FlagsStructure structure, @NotNull FlagsStructureElement<T> structureElement, int flags) {
    int offset = 0;
    for (FlagsStructureElement<?> element : structure.getElements()) {
      if (element == structureElement) {
        // This is an arithmetic shift, so sign bits can come in from the top; the mask on the next
        // line removes them.
        int intValue = flags >> offset;
        intValue &= (1 << structureElement.size()) - 1;
        return structureElement.getObject(intValue);
      }
      offset += element.size();
    }
    throw new IllegalArgumentException("structureElement was not found in its container");
  }
}
