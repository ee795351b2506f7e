package com.intellij.javascript.debugger.console

import com.intellij.execution.console.GutterContentProvider
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.javascript.debugger.SegmentList
import com.intellij.openapi.vfs.VirtualFile

/**
 * What the gutter of an editor console shows beside the messages of a VM: the links of the lines (where each message
 * comes from) and their repeat counts, and which lines belong to one message.
 */
internal class EditorConsoleGutterProvider : GutterContentProvider() {
  /**
   * The links by the console offset their text starts at.
   */
  val lineToAnnotation = LineAnnotations()

  /**
   * The ranges of the messages that take several lines.
   */
  val relatedLines = SegmentList()

  /**
   * The last message was printed once more: the repeat count of its link grows (the messages of a VM carry the link
   * to where they come from).
   */
  fun increaseLastMessageRepeatCount(console: ConsoleViewImpl) {
    // The same lock as doClear, so a clear can't come between taking the last link and raising its
    // count.
    synchronized(lineToAnnotation) {
      // Nothing is counted when no link was added yet.
      val last = lineToAnnotation.getLast() ?: return
      last.repeatCount++
    }
    // the gutter shows the new count
    console.editor?.component?.repaint()
  }

  /**
   * The console was cleared: its lines and links are gone.
   */
  fun doClear() {
    synchronized(lineToAnnotation) {
      lineToAnnotation.clear()
    }
    relatedLines.clear()
  }

  /**
   * The links of the console in the order of their offsets; the targets are shared by the links to the same place.
   */
  class LineAnnotations {
    private val offsets = ArrayList<Int>()
    private val annotations = ArrayList<LineAnnotation>()
    private val targets = HashMap<Target, Annotation>()

    /**
     * The target of an earlier link to the place, null when there is none.
     */
    fun find(file: VirtualFile, line: Int, column: Int): Annotation? = targets.get(Target(file, line, column))

    /**
     * @param isNew whether the target of the link is met for the first time (it is then found for later links)
     */
    fun add(offset: Int, lineAnnotation: LineAnnotation, isNew: Boolean) {
      val annotation = lineAnnotation.annotation
      val file = annotation.file
      // Only targets in a local file with a line of 0 or more are shared. URL targets and
      // whole-file targets are never found again.
      if (isNew && file != null && annotation.line >= 0) {
        targets.put(Target(file, annotation.line, annotation.column), annotation)
      }

      var index = offsets.size
      // Walks back from the end: links usually arrive in offset order, so the place is found at
      // once. A link at an equal offset goes after the earlier ones.
      while (index > 0 && offsets[index - 1] > offset) {
        index--
      }
      offsets.add(index, offset)
      annotations.add(index, lineAnnotation)
    }

    /**
     * The link whose text starts at the offset, null when there is none.
     */
    fun get(offset: Int): LineAnnotation? {
      // This is a linear search. With equal offsets, the first link added wins.
      val index = offsets.indexOf(offset)
      return if (index == -1) null else annotations[index]
    }

    /**
     * The last link by offset, not necessarily the last one added.
     */
    fun getLast(): LineAnnotation? = annotations.lastOrNull()

    fun clear() {
      offsets.clear()
      annotations.clear()
      targets.clear()
    }

    /**
     * As a data class, equality covers file, line and column, so links to the same place find one
     * target.
     */
    private data class Target(val file: VirtualFile, val line: Int, val column: Int)
  }
}
