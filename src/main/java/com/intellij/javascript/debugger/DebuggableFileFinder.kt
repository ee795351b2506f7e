/*
 * Defines how debugger script URLs are resolved to project files and back. Implementers supply
 * findFile and getRemoteUrls. The defaults build navigation targets from findFile, refuse remote
 * URL assignment, and ask the file type's JavaScriptDebugAware whether only source-mapped
 * breakpoints apply, returning false when there is none.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.Url
import com.jetbrains.javascript.debugger.JavaScriptDebugAware
import org.jetbrains.debugger.Script

interface DebuggableFileFinder {
  fun findFile(url: Url, project: Project, findByName: Boolean = true, sourceContent: String? = null, script: Script? = null): VirtualFile?

  fun findNavigatable(url: Url, project: Project): Navigatable? {
    return JsFileUtil.createNavigatable(project, findFile(url, project))
  }

  fun canSetRemoteUrl(file: VirtualFile, project: Project): Boolean = false

  fun getRemoteUrls(file: VirtualFile): List<Url>

  fun isOnlySourceMappedBreakpoints(file: VirtualFile): Boolean {
    return JavaScriptDebugAware.getBreakpointAware(file.fileType)?.isOnlySourceMappedBreakpoints() ?: false
  }
}
