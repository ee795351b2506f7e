// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EnumeratorStringDescriptor implements KeyDescriptor<String> {
  public static final EnumeratorStringDescriptor INSTANCE = new EnumeratorStringDescriptor();

  @Override
  public int getHashCode(String value) {
    return value.hashCode();
  }

  @Override
  public boolean isEqual(String val1, String val2) {
    return val1.equals(val2);
  }

  @Override
  public void save(@NotNull DataOutput out, String value) throws IOException {
    IOUtil.writeUTF(out, value);
  }

  @Override
  public String read(@NotNull DataInput in) throws IOException {
    return IOUtil.readUTF(in);
  }
}
