// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.Nullable;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtil {
  private StreamUtil() {
  }

  public static void closeStream(@Nullable Closeable stream) {
    if (stream == null) return;
    try {
      stream.close();
    }
    catch (IOException ignored) {
    }
  }
}
