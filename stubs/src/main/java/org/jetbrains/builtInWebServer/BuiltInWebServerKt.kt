// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
@file:JvmName("BuiltInWebServerKt")
package org.jetbrains.builtInWebServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.ide.BuiltInServerManager

/**
 * Whether the authority is the built-in server's: the loopback host at its port.
 */
fun compareAuthority(currentAuthority: String?): Boolean {
  if (currentAuthority.isNullOrEmpty()) {
    return false
  }
  val portIndex = currentAuthority.lastIndexOf(':')
  if (portIndex <= 0 || currentAuthority.substring(portIndex + 1) != BuiltInServerManager.getInstance().port.toString()) {
    return false
  }
  val host = currentAuthority.substring(0, portIndex)
  return host == "localhost" || host == "127.0.0.1" || host == "[::1]"
}

/**
 * Whether the project, served under the name, is the one with that name or in a folder of that name.
 */
fun compareNameAndProjectBasePath(projectName: String, project: Project): Boolean {
  val basePath = project.basePath
  return projectName.equals(project.name, ignoreCase = true) ||
         (basePath != null && basePath.length > projectName.length && basePath.endsWith(projectName) &&
          basePath[basePath.length - projectName.length - 1] == '/')
}

/**
 * The path of a request for the file at the canonical path, under the project's name unless the host is custom.
 */
fun getRequestPath(canonicalPath: CharSequence, projectNameIfNotCustomHost: String?): String {
  return if (projectNameIfNotCustomHost == null) "/$canonicalPath" else "/$projectNameIfNotCustomHost/$canonicalPath"
}

/**
 * The URLs the built-in server serves the project's file at: the path in the project's folder, under the project's
 * name, at the current authority (or the loopback host at the server's port).
 */
fun getBuiltInServerUrls(file: VirtualFile, project: Project, currentAuthority: String?, appendAccessToken: Boolean): List<Url> {
  val basePath = project.basePath ?: return emptyList()
  if (!FileUtil.isAncestor(basePath, file.path, false)) {
    return emptyList()
  }
  val relativePath = FileUtil.getRelativePath(basePath, file.path, '/') ?: return emptyList()
  val authority = if (currentAuthority != null && compareAuthority(currentAuthority)) currentAuthority
                  else "localhost:" + BuiltInServerManager.getInstance().port
  // appendAccessToken is ignored in this stub; the host adds an access token to the URL when it is
  // true.
  return listOf(Urls.newUrl("http", authority, getRequestPath(if (relativePath == ".") "" else relativePath, project.name)))
}
