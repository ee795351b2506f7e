/*
 * Drives ResourcesStaticServer through a Netty EmbeddedChannel: request builds a GET for a path
 * under PREFIX, an inbound handler passes that message to process, and each test reads the first
 * outbound message as the response. The checks then look at the response status and, for the page,
 * whether the channel is still open.
 */
package com.intellij.javascript.debugger.console;

import example.HostExample;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class ResourcesStaticServerTest {
  /**
   * Put before each requested path; the same string goes into the request and into the decoder the
   * server gets.
   */
  private static final String PREFIX = "/a03365f2-eea1-451a-ad19-6dae9187a990/";

  @Test
  void aMissingFileIsAnsweredNotFound() throws Exception {
    EmbeddedChannel channel = request(PREFIX + "frontend/missing.html");
    HttpResponse response = assertInstanceOf(HttpResponse.class, channel.readOutbound());
    assertEquals(HttpResponseStatus.NOT_FOUND, response.status());
  }

  @Test
  void theConsolePageIsSentAndTheConnectionIsClosed() throws Exception {
    EmbeddedChannel channel = request(PREFIX + "frontend/console.html");
    HttpResponse response = assertInstanceOf(HttpResponse.class, channel.readOutbound());
    assertEquals(HttpResponseStatus.OK, response.status());
    // Passes only if the server closed the channel after sending the page.
    assertFalse(channel.isOpen());
  }

  private static EmbeddedChannel request(String uri) throws Exception {
    HostExample.loaded();
    ResourcesStaticServer server = new ResourcesStaticServer();
    FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
    EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter() {
      @Override
      public void channelRead(ChannelHandlerContext context, Object message) throws Exception {
        // The decoder is built from the same uri as the request, so the path the server reads
        // matches the request line.
        server.process(new QueryStringDecoder(uri), (FullHttpRequest)message, context);
      }
    });
    channel.writeInbound(request);
    // An embedded channel runs queued and scheduled tasks only when told to, so without this a
    // response written from such a task would not be outbound yet.
    channel.runPendingTasks();
    return channel;
  }
}
