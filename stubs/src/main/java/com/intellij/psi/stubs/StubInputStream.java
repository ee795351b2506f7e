// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import com.intellij.util.io.StringRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what {@link StubOutputStream} wrote: a name is a presence flag followed by its text.
 */
public class StubInputStream extends DataInputStream {
  public StubInputStream(@NotNull InputStream in) {
    super(in);
  }

  @Nullable
  public StringRef readName() throws IOException {
    return StringRef.fromString(readNameString());
  }

  @Nullable
  public String readNameString() throws IOException {
    // The host reads a name-table index, not the text.
    return readBoolean() ? readUTF() : null;
  }

  @NotNull
  public String readUTFFast() throws IOException {
    return readUTF();
  }
}
