// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
@file:JvmName("NettyKt")
package com.intellij.util.io

import io.netty.channel.Channel
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.ssl.SslHandler

/**
 * The host (and port) the request was sent to, from its Host header.
 */
fun getHost(request: HttpRequest): String? = request.headers().getAsString(HttpHeaderNames.HOST)

/**
 * Ignores includeHeaders here; the platform then appends the response headers.
 */
fun getUriScheme(channel: Channel): String = if (channel.pipeline().get(SslHandler::class.java) == null) "http" else "https"
