// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.builtInWebServer;

import com.intellij.openapi.project.Project;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves some of the project files that the built-in web server is asked for.
 */
public abstract class WebServerFileHandler {
  /**
   * Sends the file; false when this handler does not serve it.
   */
  public abstract boolean process(@NotNull PathInfo pathInfo,
                                  @NotNull CharSequence canonicalPath,
                                  @NotNull Project project,
                                  @NotNull FullHttpRequest request,
                                  @NotNull Channel channel,
                                  @Nullable String projectNameIfNotCustomHost,
                                  @NotNull HttpHeaders extraHeaders);
}
