// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Variable-length ints: values 0..191 take one byte, others a marker plus seven bits per byte.
 */
public class DataInputOutputUtilRt {
  public static int readINT(@NotNull DataInput record) throws IOException {
    int val = record.readUnsignedByte();
    if (val < 192) {
      return val;
    }
    int res = val - 192;
    for (int sh = 6; ; sh += 7) {
      int next = record.readUnsignedByte();
      res |= (next & 0x7F) << sh;
      if ((next & 0x80) == 0) {
        return res;
      }
    }
  }

  public static void writeINT(@NotNull DataOutput record, int val) throws IOException {
    if (0 <= val && val < 192) {
      record.writeByte(val);
    }
    else {
      record.writeByte(192 + (val & 0x3F));
      val >>>= 6;
      while (val >= 128) {
        record.writeByte((val & 0x7F) | 0x80);
        val >>>= 7;
      }
      record.writeByte(val);
    }
  }
}
