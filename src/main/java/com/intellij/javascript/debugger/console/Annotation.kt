package com.intellij.javascript.debugger.console

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url

/**
 * The target of a link in the console: a place in a local file (tracked by a range marker while the file is edited)
 * or, when there is no local file, a place in the resource at a URL. Line and column are 0-based, a negative line
 * means the place is the whole file.
 */
class Annotation private constructor(val file: VirtualFile?, val url: Url?, private val originalLine: Int, val column: Int, val rangeMarker: RangeMarker?) {
  constructor(url: Url, line: Int, column: Int) : this(null, url, line, column, null)

  constructor(file: VirtualFile, line: Int, column: Int, rangeMarker: RangeMarker?) : this(file, null, line, column, rangeMarker)

  /**
   * The line of the place now: the marker follows the edits of the file.
   */
  val line: Int
    get() {
      val marker = rangeMarker
      if (marker == null || !marker.isValid) {
        // Without a valid marker (none was given, or its text was deleted), the line given at
        // creation is used.
        return originalLine
      }
      return marker.document.getLineNumber(marker.startOffset)
    }

  /**
   * Uses the original line, not the current one, so the text doesn't change while the file is
   * edited.
   */
  override fun toString() = "${file?.path ?: url}:$originalLine:$column"
}
