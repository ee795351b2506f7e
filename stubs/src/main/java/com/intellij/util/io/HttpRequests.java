// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.*;
import java.net.URLConnection;

/**
 * Plain HTTP requests over {@link URLConnection}.
 */
public final class HttpRequests {
  private HttpRequests() {
  }

  public interface Request {
    @NotNull
    String getURL();

    @NotNull
    URLConnection getConnection() throws IOException;

    @NotNull
    InputStream getInputStream() throws IOException;

    @NotNull
    BufferedReader getReader() throws IOException;

    @NotNull
    String readString(@Nullable ProgressIndicator indicator) throws IOException;

    @NotNull
    File saveToFile(@NotNull File file, @Nullable ProgressIndicator indicator) throws IOException;
  }

  @FunctionalInterface
  public interface RequestProcessor<T> {
    T process(@NotNull Request request) throws IOException;
  }

  public interface ConnectionTuner {
    void tune(@NotNull URLConnection connection) throws IOException;
  }

  @NotNull
  public static RequestBuilder request(@NotNull String url) {
    return new RequestBuilder(url);
  }

  /**
   * The includeHeaders flag is ignored in this stub, so the message never lists response headers,
   * unlike IntelliJ's version, which adds them when the flag is set.
   */
  @NotNull
  public static String createErrorMessage(@NotNull IOException e, @NotNull Request request, boolean includeHeaders) {
    return "Cannot download '" + request.getURL() + "': " + e.getMessage();
  }
}
