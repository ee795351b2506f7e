// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.*;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

/**
 * The settings of one request; {@link #connect} opens the connection and hands it to a processor.
 */
public class RequestBuilder {
  private final String myUrl;
  private int myConnectTimeout = 10000;
  private int myReadTimeout = 60000;
  private String myUserAgent;
  private String myAccept;
  private boolean myGzip = true;
  private HttpRequests.ConnectionTuner myTuner;

  RequestBuilder(@NotNull String url) {
    myUrl = url;
  }

  @NotNull
  public RequestBuilder connectTimeout(int value) {
    myConnectTimeout = value;
    return this;
  }

  @NotNull
  public RequestBuilder readTimeout(int value) {
    myReadTimeout = value;
    return this;
  }

  @NotNull
  public RequestBuilder userAgent(@Nullable String userAgent) {
    myUserAgent = userAgent;
    return this;
  }

  @NotNull
  public RequestBuilder accept(@Nullable String mimeType) {
    myAccept = mimeType;
    return this;
  }

  @NotNull
  public RequestBuilder gzip(boolean value) {
    myGzip = value;
    return this;
  }

  @NotNull
  public RequestBuilder tuner(@Nullable HttpRequests.ConnectionTuner tuner) {
    myTuner = tuner;
    return this;
  }

  /**
   * Nothing is closed after the processor returns. IntelliJ's builder closes the stream and
   * disconnects at that point.
   */
  public <T> T connect(@NotNull HttpRequests.RequestProcessor<T> processor) throws IOException {
    return processor.process(new RequestImpl());
  }

  /**
   * Like {@link #connect(HttpRequests.RequestProcessor)}, but an I/O failure gives the default value (logged when a logger is given).
   */
  public <T> T connect(@NotNull HttpRequests.RequestProcessor<T> processor, T errorValue, @Nullable Logger logger) {
    try {
      return connect(processor);
    }
    catch (IOException e) {
      if (logger != null) logger.warn("Cannot load " + myUrl, e);
      return errorValue;
    }
  }

  @NotNull
  public String readString(@Nullable ProgressIndicator indicator) throws IOException {
    return connect(request -> request.readString(indicator));
  }

  private final class RequestImpl implements HttpRequests.Request {
    private URLConnection myConnection;
    private InputStream myInputStream;

    @NotNull
    @Override
    public String getURL() {
      return myUrl;
    }

    @NotNull
    @Override
    public URLConnection getConnection() throws IOException {
      if (myConnection == null) {
        URLConnection connection = new URL(myUrl).openConnection();
        connection.setConnectTimeout(myConnectTimeout);
        connection.setReadTimeout(myReadTimeout);
        if (myUserAgent != null) connection.setRequestProperty("User-Agent", myUserAgent);
        if (myAccept != null) connection.setRequestProperty("Accept", myAccept);
        if (myGzip) connection.setRequestProperty("Accept-Encoding", "gzip");
        if (myTuner != null) myTuner.tune(connection);
        myConnection = connection;
      }
      return myConnection;
    }

    @NotNull
    @Override
    public InputStream getInputStream() throws IOException {
      if (myInputStream == null) {
        URLConnection connection = getConnection();
        InputStream stream = connection.getInputStream();
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
          stream = new GZIPInputStream(stream);
        }
        myInputStream = stream;
      }
      return myInputStream;
    }

    @NotNull
    @Override
    public BufferedReader getReader() throws IOException {
      return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    /**
     * The indicator is ignored and all bytes are read in one go. IntelliJ reports progress and
     * checks for cancellation while it reads.
     */
    @NotNull
    @Override
    public String readString(@Nullable ProgressIndicator indicator) throws IOException {
      try (InputStream stream = getInputStream()) {
        return new String(stream.readAllBytes(), charset());
      }
    }

    /**
     * The indicator is ignored here too. The copy runs without any progress reporting or
     * cancellation checks, unlike IntelliJ's version.
     */
    @NotNull
    @Override
    public File saveToFile(@NotNull File file, @Nullable ProgressIndicator indicator) throws IOException {
      File parent = file.getParentFile();
      if (parent != null) parent.mkdirs();
      try (InputStream stream = getInputStream()) {
        Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return file;
    }

    @NotNull
    private Charset charset() throws IOException {
      String contentType = getConnection().getContentType();
      if (contentType != null) {
        for (String part : contentType.split(";")) {
          part = part.trim();
          if (part.toLowerCase().startsWith("charset=")) {
            try {
              return Charset.forName(part.substring("charset=".length()).replace("\"", ""));
            }
            catch (IllegalArgumentException ignored) {
            }
          }
        }
      }
      return StandardCharsets.UTF_8;
    }
  }
}
