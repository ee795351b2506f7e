// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class IOUtil {
  private IOUtil() {
  }

  /**
   * Writes the string as its UTF-8 byte count (variable-length int) followed by the bytes; any length is allowed.
   */
  public static void writeUTF(@NotNull DataOutput storage, @NotNull String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    DataInputOutputUtil.writeINT(storage, bytes.length);
    storage.write(bytes);
  }

  @NotNull
  public static String readUTF(@NotNull DataInput storage) throws IOException {
    int length = DataInputOutputUtil.readINT(storage);
    byte[] bytes = new byte[length];
    storage.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
