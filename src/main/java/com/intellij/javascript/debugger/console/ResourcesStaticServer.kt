/*
 * Serves the web console's page files and icons over the IDE's built-in HTTP server. isSupported
 * accepts requests whose URI starts with PREFIX. process strips that prefix and calls
 * sendResource, which streams either a frontend file or an IDE icon painted to an image. Consoles
 * register their own icons through cacheIconId, and getIcon finds them again through the shared
 * companion maps. clearConsoleCaches drops a console's entries, and mainUrl builds the address the
 * console page is opened from.
 */
package com.intellij.javascript.debugger.console

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.ui.paint.PaintUtil
import com.intellij.ui.scale.ScaleContext
import com.intellij.util.IconUtil
import com.intellij.util.PathUtil
import com.intellij.util.ui.ImageUtil
import com.intellij.util.ui.UIUtil
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.EmptyHttpHeaders
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.LastHttpContent
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.stream.ChunkedStream
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import javax.imageio.ImageIO
import javax.swing.Icon
import org.jetbrains.ide.BuiltInServerManager
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.FileResponses
import org.jetbrains.io.Responses

internal class ResourcesStaticServer : HttpRequestHandler() {
  companion object {
    private const val PREFIX = "/a03365f2-eea1-451a-ad19-6dae9187a990/"

    private const val ROOT = "frontend/"
    private const val MAIN = "${ROOT}console.html"

    private const val iconsFolder = "icons/"

    private val LOG = Logger.getInstance(ResourcesStaticServer::class.java)

    /**
     * Looks up the registered extension of this handler class; the !! throws if none is
     * registered.
     */
    val instance: ResourcesStaticServer
      get() = HttpRequestHandler.EP_NAME.findExtension(ResourcesStaticServer::class.java)!!


    /**
     * Keys are compound ids of the form "<console number>_<id>", each mapped to the console that
     * can supply that icon.
     */
    private val iconIdCache: MutableMap<String, WebConsoleHistoryView> = mutableMapOf()
    /**
     * Gives each console a number, so equal ids from two consoles stay distinct.
     */
    private val consoleId: MutableMap<WebConsoleHistoryView, Int> = mutableMapOf()
    private var consoleIdCounter = 0;

    /**
     * A console gets a number on first use only. The first console registering "a.png" gets
     * "0_a.png" and the path "icons/0_a.png". Numbers are never handed out again, even after
     * clearConsoleCaches.
     */
    internal fun cacheIconId(console: WebConsoleHistoryView, id: String): String {
      if (!consoleId.containsKey(console)) {
        consoleId[console] = consoleIdCounter
        consoleIdCounter += 1
      }
      val compoundId = consoleId[console].toString() + "_" + id
      iconIdCache[compoundId] = console

      return iconsFolder + compoundId
    }

    /**
     * Passed to prepareSend as the modification stamp. It rises by one for each file read from the
     * source tree in internal mode.
     */
    private var lastModified = 0L
    /**
     * Removes every compound id pointing at the console, plus its number; a later cacheIconId for
     * it gets a fresh number.
     */
    internal fun clearConsoleCaches(console: WebConsoleHistoryView) {
      iconIdCache.entries.removeIf { it.value == console }
      consoleId.remove(console)
    }

    /**
     * For "0_a.png" the whole name selects the console, and the console is asked for "a.png", the
     * part after the first underscore.
     */
    private fun getIcon(fileName: String): Icon? {
      return iconIdCache[fileName]?.getCachedIcon(fileName.substringAfter("_"))
    }

    private fun getStaticUrl(staticPath: String): String {
      return "http://localhost:${BuiltInServerManager.getInstance().port}/a03365f2-eea1-451a-ad19-6dae9187a990/${staticPath}"
    }

    private fun sendResource(request: HttpRequest, channel: Channel, clazz: Class<*>, resourceName: String) {
      // Keeps only the last segment: "frontend/icons/0_a.png" becomes "0_a.png", used both as the
      // icon key and as the name given to prepareSend.
      val fileName = resourceName.substring(resourceName.lastIndexOf('/') + 1)
      // A null from prepareSend ends the method without writing anything further.
      val response = FileResponses.prepareSend(request, channel, lastModified, fileName, EmptyHttpHeaders.INSTANCE) ?: return
      Responses.addKeepAliveIfNeeded(response, request)

      try {
        val resource = if (isIcon(resourceName)) {
          getIconStream(fileName)
        } else {
          var jarPath = PathUtil.getJarPathForClass(clazz)
          // Internal mode with classes loaded from a directory rather than a jar reads files from
          // the source tree, with caching disabled.
          if (ApplicationManager.getApplication().isInternal && !jarPath.endsWith(".jar")) {
            response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-cache, must-revalidate")
            ++lastModified

            jarPath = jarPath.replace("/out/classes/production/intellij.javascript.debugger", "/plugins/JavaScriptDebugger/source/console/")
            // The normalized path must stay under basePath, so a name that climbs out with ".."
            // yields null and a 404.
            val basePath = Paths.get(jarPath).normalize()
            val resourcePath = Paths.get(jarPath + resourceName).normalize()
            if (resourcePath.startsWith(basePath)) Files.newInputStream(resourcePath) else null
          } else {
            clazz.getResourceAsStream(resourceName)
          }
        }
        if (resource == null) {
          // A missing icon or file gets an explicit 404, which ends the exchange without the empty
          // last chunk and channel close below.
          Responses.send(HttpResponseStatus.NOT_FOUND, channel, request)
          LOG.error("file $resourceName not found, jarPath: ${PathUtil.getJarPathForClass(clazz)}")
          return
        } else {
          // Headers go first; a HEAD request gets only them, without the body stream.
          resource.use {
            channel.write(response)
            if (request.method() !== HttpMethod.HEAD) {
              channel.writeAndFlush(ChunkedStream(it))
            }
          }
        }
      }
      catch (e: IOException) {
      }

      // After the body, or after an IOException, the empty last chunk is flushed and the channel
      // is closed once that write completes.
      val future = channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT)
      future.addListener(ChannelFutureListener.CLOSE)
    }

    private fun isIcon(resourceName: String): Boolean {
      return resourceName.startsWith("${ROOT}icons/")
    }

    private fun getIconStream(fileName: String): InputStream? {
      // Fixed names map to built-in IDE icons; any other name is looked up among
      // console-registered icons, and an unknown name gives null.
      val icon = when (fileName) {
        "evaluationResult.png" -> AllIcons.Debugger.EvaluationResult
        "warning.png" -> UIUtil.getBalloonWarningIcon()
        "info.png" -> UIUtil.getBalloonInformationIcon()
        "error.png" -> UIUtil.getBalloonErrorIcon()
        "node-collapsed.png" -> UIUtil.getTreeNodeIcon(false, false, false)
        "prompt.png" -> AllIcons.Debugger.PromptInputHistory
        "node-expanded.png" -> UIUtil.getTreeNodeIcon(true, false, false)
        else -> getIcon(fileName)
      } ?: return null


      val output = ByteArrayOutputStream()
      // Scales the icon by the console font size, paints it onto an ARGB image and encodes it in
      // the format named by the extension, so "a.png" is written as PNG.
      val consoleFontSize = EditorColorsManager.getInstance().globalScheme.consoleFontSize.toFloat()
      val scaledIcon = IconUtil.scaleByFont(icon, null, consoleFontSize)
      val image = UIUtil.createImage(ScaleContext.create(), scaledIcon.iconWidth, scaledIcon.iconHeight, BufferedImage.TYPE_INT_ARGB, PaintUtil.RoundingMode.FLOOR)
      scaledIcon.paintIcon(null, image.graphics, 0, 0)
      ImageIO.write(ImageUtil.toBufferedImage(image), fileName.substringAfterLast("."), output)

      val iconInputStream = ByteArrayInputStream(output.toByteArray())
      return iconInputStream
    }

    val mainUrl: String
      get() = getStaticUrl("${MAIN}?internal=${ApplicationManager.getApplication().isInternal}")
  }

  override fun isSupported(request: FullHttpRequest): Boolean {
    // Accepting only PREFIX URIs is what lets process treat a missing prefix as a broken
    // invariant.
    return super.isSupported(request) && request.uri().startsWith(PREFIX)
  }

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    val path = urlDecoder.path()
    if (!path.startsWith(PREFIX)) {
      // must be checked by isSupported, so, error
      throw IllegalStateException("prefix should have been checked by #isSupported")
    }

    // The remainder, such as "frontend/console.html", is resolved relative to
    // WebConsoleHistoryView's class or its source folder.
    val payLoad = path.substring(PREFIX.length)
    sendResource(request, context.channel(), WebConsoleHistoryView::class.java, payLoad)
    return true
  }
}
