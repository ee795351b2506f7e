/*
 * Maps project files to URLs on the IDE's built-in web server, and maps such URLs back to files,
 * for the JavaScript debugger. getUrls delegates to getBuiltInServerUrls. getFile checks the URL's
 * authority and its project prefix, then resolves the remaining path through
 * WebServerPathToFileManager.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.jetbrains.javascript.debugger.FileUrlMapper
import org.jetbrains.builtInWebServer.WebServerPathToFileManager
import org.jetbrains.builtInWebServer.compareAuthority
import org.jetbrains.builtInWebServer.compareNameAndProjectBasePath
import org.jetbrains.builtInWebServer.getBuiltInServerUrls

internal class BuiltInWebServerFileUrlMapper : FileUrlMapper() {
  override fun getUrls(file: VirtualFile, project: Project, currentAuthority: String?) = getBuiltInServerUrls(file, project, currentAuthority, false)

  override fun getFile(url: Url, project: Project, requestor: Url?): VirtualFile? {
    if (!compareAuthority(url.authority)) {
      return null
    }

    val projectName = project.name
    val urlPath = url.path
    // The project-name check starts at index 1, past the leading slash, and ignores case on
    // case-insensitive file systems.
    if (!urlPath.regionMatches(1, projectName, 0, projectName.length, !SystemInfo.isFileSystemCaseSensitive) && !compareNameAndProjectBasePath(projectName, project)) {
      return null
    }

    // The first path segment is the project name. For example, "/demo/js/app.js" gives offset 5
    // and looks up "js/app.js", while "/demo" or "/demo/" looks up an empty path.
    var offset = urlPath.indexOf('/', 1)
    return WebServerPathToFileManager.getInstance(project).findVirtualFile((if (offset == -1 || offset == urlPath.length - 1) "" else urlPath.substring(offset + 1)))
  }
}
