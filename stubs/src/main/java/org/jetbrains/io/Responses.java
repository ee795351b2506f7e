// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.io;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes HTTP responses.
 */
public final class Responses {
  private Responses() {
  }

  public static void addKeepAliveIfNeeded(@NotNull HttpResponse response, @NotNull HttpRequest request) {
    if (HttpUtil.isKeepAlive(request)) {
      HttpUtil.setKeepAlive(response, true);
    }
  }

  /**
   * Sends an empty response with the status; the connection is closed after it unless the request keeps it alive.
   */
  public static void send(@NotNull HttpResponseStatus status, @NotNull Channel channel, @Nullable HttpRequest request) {
    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
    response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
    boolean keepAlive = request != null && HttpUtil.isKeepAlive(request);
    if (keepAlive) {
      response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
    }
    if (keepAlive) {
      channel.writeAndFlush(response);
    }
    else {
      channel.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
  }
}
