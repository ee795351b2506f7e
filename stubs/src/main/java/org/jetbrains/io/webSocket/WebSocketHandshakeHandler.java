// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.io.webSocket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.QueryStringDecoder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.ide.HttpRequestHandler;
import org.jetbrains.io.jsonRpc.ClientListener;
import org.jetbrains.io.jsonRpc.ClientManager;
import org.jetbrains.io.jsonRpc.MessageServer;

/**
 * Upgrades HTTP requests to web socket connections served by a message server.
 */
public abstract class WebSocketHandshakeHandler extends HttpRequestHandler implements ClientListener {
  @Override
  public boolean isSupported(@NotNull FullHttpRequest request) {
    return "websocket".equalsIgnoreCase(request.headers().get(HttpHeaderNames.UPGRADE));
  }

  /**
   * No web socket server runs in the stand-in, so no request is upgraded.
   */
  @Override
  public boolean process(@NotNull QueryStringDecoder urlDecoder, @NotNull FullHttpRequest request, @NotNull ChannelHandlerContext context) {
    return false;
  }

  protected abstract void serverCreated(@NotNull ClientManager server);

  @NotNull
  protected abstract MessageServer getMessageServer();
}
