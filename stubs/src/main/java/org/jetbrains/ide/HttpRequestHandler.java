// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.ide;

import com.intellij.openapi.extensions.ExtensionPointName;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * Answers requests to the built-in web server.
 */
public abstract class HttpRequestHandler {
  public static final ExtensionPointName<HttpRequestHandler> EP_NAME = ExtensionPointName.create("com.intellij.httpRequestHandler");

  public boolean isSupported(@NotNull FullHttpRequest request) {
    return request.method() == HttpMethod.GET || request.method() == HttpMethod.HEAD;
  }

  /**
   * Answers the request; false when this handler does not serve it.
   */
  public abstract boolean process(@NotNull QueryStringDecoder urlDecoder, @NotNull FullHttpRequest request, @NotNull ChannelHandlerContext context)
    throws IOException;

  /**
   * Whether the URI's path starts with {@code /prefix} followed by the end, a slash or a query.
   */
  public static boolean checkPrefix(@NotNull String uri, @NotNull String prefix) {
    if (uri.length() <= prefix.length() || uri.charAt(0) != '/' || !uri.regionMatches(1, prefix, 0, prefix.length())) {
      return false;
    }
    if (uri.length() == prefix.length() + 1) {
      return true;
    }
    char c = uri.charAt(prefix.length() + 1);
    return c == '/' || c == '?';
  }
}
