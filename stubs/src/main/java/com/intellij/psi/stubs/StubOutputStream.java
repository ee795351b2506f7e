// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes stub data; a name is written as a presence flag followed by its text.
 */
public class StubOutputStream extends DataOutputStream {
  public StubOutputStream(@NotNull OutputStream out) {
    super(out);
  }

  public void writeName(@Nullable String name) throws IOException {
    // The host writes a name-table index, not the text.
    writeBoolean(name != null);
    if (name != null) writeUTF(name);
  }

  public void writeUTFFast(@NotNull String text) throws IOException {
    writeUTF(text);
  }
}
