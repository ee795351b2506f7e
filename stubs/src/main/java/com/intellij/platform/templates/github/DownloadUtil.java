// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.platform.templates.github;

import com.intellij.openapi.progress.ProgressIndicator;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DownloadUtil {
  private DownloadUtil() {
  }

  /**
   * Downloads the URL into a temporary file next to the target and then moves it over the target,
   * so the target is either the whole content or untouched.
   */
  public static void downloadAtomically(@Nullable ProgressIndicator indicator, @NotNull String url, @NotNull File outputFile)
    throws IOException {
    File parent = outputFile.getAbsoluteFile().getParentFile();
    if (parent != null) {
      Files.createDirectories(parent.toPath());
    }
    File tempFile = File.createTempFile("download.", ".tmp", parent);
    try {
      if (indicator != null) {
        indicator.setText("Downloading " + url);
      }
      // A plain stream: the IDE's proxy settings and progress fraction are not used here.
      try (InputStream in = new URL(url).openStream()) {
        Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      Files.move(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    finally {
      Files.deleteIfExists(tempFile.toPath());
    }
  }
}
