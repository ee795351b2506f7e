/*
 * Chooses which files appear in the mapping tree: directories that are in the project or excluded
 * from it, and files that count as HTML or JavaScript.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.javascript.debugger.JsFileUtil
import com.intellij.openapi.roots.impl.DirectoryIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter

internal class VisibleNodeFileFilter(private val directoryIndex: DirectoryIndex) : VirtualFileFilter {
  override fun accept(file: VirtualFile): Boolean {
    return if (file.isDirectory) {
      val info = directoryIndex.getInfoForFile(file)
      info.isInProject(file) || info.isExcluded(file)
    }
    else {
      file.isDirectory || JsFileUtil.isHtmlOrJavaScript(file)
    }
  }
}
