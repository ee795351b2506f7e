/*
 * Handles built-in web server requests for .js files while a JavaScript debug session runs, so
 * that the script's source map is loaded before the script itself is sent. It reads the map URL
 * from the script, resolves it against the requesting URL, maps it back to a project file, then
 * decodes it for each eligible debug process and adds it to that process's preloaded list.
 * Returning false declines the request. Returning true means the file is sent from here once all
 * source map promises settle.
 */
package com.intellij.javascript.debugger.sourcemap

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.JsFileUtil
import com.intellij.javascript.debugger.LOG
import com.intellij.util.SmartList
import com.intellij.util.Urls
import com.intellij.util.io.getHost
import com.intellij.util.io.getUriScheme
import com.intellij.util.io.readChars
import com.intellij.xdebugger.XDebuggerManager
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaders
import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.WebServerFileHandler
import org.jetbrains.builtInWebServer.WebServerPathToFileManager
import org.jetbrains.builtInWebServer.getRequestPath
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.io.FileResponses
import com.intellij.openapi.project.Project

internal class SourceMapDetectorFileHandler : WebServerFileHandler() {
  override fun process(pathInfo: PathInfo, canonicalPath: CharSequence, project: Project, request: FullHttpRequest, channel: Channel, projectNameIfNotCustomHost: String?, extraHeaders: HttpHeaders): Boolean {
    val file = pathInfo.ioFile ?: return false
    if (!file.fileName.toString().endsWith(".js", true)) {
      return false
    }

    val debugProcesses = XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess::class.java)
    if (debugProcesses.isEmpty()) {
      return false
    }

    val sourceMapUrl = getSourceMapUrl(file) ?: return false
    val host = getHost(request) ?: return false
    val scriptUrl = Urls.newUrl(getUriScheme(channel), host, getRequestPath(canonicalPath, projectNameIfNotCustomHost))
    // A relative map URL resolves against the script URL, which is built from the channel's
    // scheme, the request's host and the request path.
    val parsedUrl = canonicalizeUrl(sourceMapUrl, fallbackDevelopmentServer = scriptUrl)
    if (!JsFileUtil.isOnBuiltInWebServer(parsedUrl)) {
      return false
    }

    var path = parsedUrl.path
    // With no project name in the URL, only the leading slash is dropped: "/x.js.map" becomes
    // "x.js.map".
    if (projectNameIfNotCustomHost == null) {
      path = path.substring(1)
    }
    else {
      // For project "app" the path must start with "/app/"; "/app" and "/apps/x.map" are rejected.
      if (path.length <= projectNameIfNotCustomHost.length + 1 || !path.startsWith(projectNameIfNotCustomHost, 1) || path[projectNameIfNotCustomHost.length + 1] != '/') {
        if (LOG.isDebugEnabled) {
          LOG.debug("SourceMap $parsedUrl doesn't belong to current project $projectNameIfNotCustomHost")
        }
        return false
      }
      // Drops the slash after the project name, e.g. "/app/x.map" becomes "x.map".
      path = path.substring(projectNameIfNotCustomHost.length + 2)
    }

    val sourceMapFile = WebServerPathToFileManager.getInstance(project).getPathInfo(path)?.ioFile ?: return false

    // Read once and shared by every debug process below.
    val sourceMapData = sourceMapFile.readChars()
    val promises = SmartList<Promise<Any>>()
    for (debugProcess in debugProcesses) {
      // Skips processes limited to the local file system, and processes that already hold a map
      // for this script, so a repeated request does not decode the map again.
      if (!debugProcess.isFilesOnlyInLocalFileSystem && !debugProcess.preloadedSourceMaps.containsScript(scriptUrl)) {
        val map = debugProcess.decodeSourceMap(sourceMapData, scriptUrl, true)
        if (map != null) {
          debugProcess.preloadedSourceMaps.add(parsedUrl, map, scriptUrl)

          val mainVm = debugProcess.mainVm!!
          debugProcess.sourceMapFound(mainVm, map, null, scriptUrl, promises)
        }
      }
    }

    // send the script once all found source maps have been processed
    Promises.all(promises).onProcessed { FileResponses.sendFile(request, channel, file, extraHeaders) }
    return true
  }
}
