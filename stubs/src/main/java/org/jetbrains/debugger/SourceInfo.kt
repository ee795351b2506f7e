// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.xdebugger.XSourcePosition

/**
 * A position in a file: the line (0-based), and the column and offset when they are known (-1 otherwise).
 */
class SourceInfo(private val file: VirtualFile, private val line: Int, val column: Int = -1, private val offset: Int = -1) : XSourcePosition {
  override fun getFile(): VirtualFile = file

  override fun getLine(): Int = line

  override fun getOffset(): Int = offset

  override fun createNavigatable(project: Project): Navigatable {
    return if (offset >= 0) OpenFileDescriptor(project, file, offset) else OpenFileDescriptor(project, file, line, Math.max(column, 0))
  }

  override fun toString(): String = file.path + ":" + line + (if (column == -1) "" else ":" + column)
}
