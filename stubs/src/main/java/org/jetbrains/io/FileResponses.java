// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.io;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.stream.ChunkedStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Sends files over HTTP, with their content type and modification time.
 */
public final class FileResponses {
  private FileResponses() {
  }

  /**
   * The headers of the response for a file, or null when the request's If-Modified-Since shows the client has it
   * already (a "not modified" response is sent then).
   */
  @Nullable
  public static HttpResponse prepareSend(@NotNull HttpRequest request, @NotNull Channel channel, long lastModified,
                                         @NotNull String filename, @NotNull HttpHeaders extraHeaders) {
    String ifModifiedSince = request.headers().get(HttpHeaderNames.IF_MODIFIED_SINCE);
    String lastModifiedText = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC));
    // Here the header must equal the formatted time to the character, in whole seconds (1500 ms
    // shows as :01); unlike the host, which compares the dates, a later date still gets the file.
    if (lastModifiedText.equals(ifModifiedSince)) {
      Responses.send(HttpResponseStatus.NOT_MODIFIED, channel, request);
      return null;
    }
    HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    String contentType = URLConnection.guessContentTypeFromName(filename);
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType == null ? "application/octet-stream" : contentType);
    response.headers().set(HttpHeaderNames.LAST_MODIFIED, lastModifiedText);
    response.headers().add(extraHeaders);
    return response;
  }

  /**
   * Sends the file, or a "not found" response when it cannot be read.
   */
  public static void sendFile(@NotNull HttpRequest request, @NotNull Channel channel, @NotNull Path file, @NotNull HttpHeaders extraHeaders) {
    try {
      HttpResponse response = prepareSend(request, channel, Files.getLastModifiedTime(file).toMillis(), file.getFileName().toString(), extraHeaders);
      if (response == null) {
        return;
      }
      HttpUtil.setContentLength(response, Files.size(file));
      Responses.addKeepAliveIfNeeded(response, request);
      channel.write(response);
      if (request.method() != HttpMethod.HEAD) {
        InputStream stream = Files.newInputStream(file);
        channel.write(new ChunkedStream(stream));
      }
      if (HttpUtil.isKeepAlive(request)) {
        channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
      }
      else {
        channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT).addListener(ChannelFutureListener.CLOSE);
      }
    }
    catch (IOException e) {
      Responses.send(HttpResponseStatus.NOT_FOUND, channel, request);
    }
  }
}
