// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

public final class LoadTextUtil {
  private LoadTextUtil() {
  }

  @NotNull
  public static CharSequence loadText(@NotNull VirtualFile file) {
    return loadText(file, -1);
  }

  /**
   * The file's text with line separators turned into '\n'; at most {@code limit} bytes are read when the limit is not negative.
   */
  @NotNull
  public static CharSequence loadText(@NotNull VirtualFile file, int limit) {
    byte[] bytes;
    try {
      bytes = file.contentsToByteArray();
    }
    catch (IOException e) {
      return "";
    }
    int length = limit < 0 ? bytes.length : Math.min(limit, bytes.length);
    String text = new String(bytes, 0, length, file.getCharset());
    return text.replace("\r\n", "\n").replace('\r', '\n');
  }
}
