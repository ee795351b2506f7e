/*
 * Byte-sized front end to IntFlagsSerializer: each call widens the byte without sign extension and
 * runs the int operation. For writes, the result is narrowed back to a byte, so only layouts that
 * fit in 8 bits come through intact.
 */
package com.intellij.lang.javascript.index.flags;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class ByteFlagsSerializer {
  public static ByteFlagsSerializer INSTANCE = new ByteFlagsSerializer();

  private ByteFlagsSerializer() {
  }

  @Contract(pure = true)
  public <T> byte writeValue(@NotNull FlagsStructure structure, @NotNull FlagsStructureElement<T> structureElement, T value, byte flags) {
    // The & 0xff stops a negative byte such as (byte)0x80 from widening to 0xFFFFFF80, and the
    // cast back drops any bits above bit 7.
    return (byte)IntFlagsSerializer.INSTANCE.writeValue(structure, structureElement, value, flags & 0xff);
  }

  @Contract(pure = true)
  public <T> T readValue(@NotNull FlagsStructure structure, @NotNull FlagsStructureElement<T> structureElement, byte flags) {
    return IntFlagsSerializer.INSTANCE.readValue(structure, structureElement, (flags & 0xff));
  }
}
