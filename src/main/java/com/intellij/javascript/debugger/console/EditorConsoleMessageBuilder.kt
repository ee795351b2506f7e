/*
 * Builds one JavaScript console message as a list of deferred tasks that only touch the console
 * when print replays them against a ConsolePrinter. Appended text is split by ANSI escapes into
 * chunks with their own content types. Stack traces expand into indented frame lines with source
 * links and include async parent traces. Hyperlinks resolve to a file and position and are
 * registered as gutter annotations at the console offset current when their task runs. The
 * hasNewLines flag is shared between append tasks and print, which records the printed range as
 * related lines when any appended text held a line break.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.editor.LazyRangeMarkerFactory
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.runtime.StackTraceValue

internal class EditorConsoleMessageBuilder(consoleView: ConsoleViewImpl, debugProcess: JavaScriptDebugProcess<*>, private val gutterProvider: EditorConsoleGutterProvider) : ConsoleMessageBuilder(consoleView, debugProcess) {
  /**
   * Set only while print runs tasks; a text of just "\n" does not set it, but "a\nb" does.
   */
  internal var hasNewLines = false

  override fun startMessage(contentType: ConsoleViewContentType, source: String?) {
  }

  override fun endMessage() {
    newLine()
  }

  override fun printAndStoreValueToInspect(value: Value, expression: String?, contentType: ConsoleViewContentType, xmlView: Boolean) {
    tasks.add(Consumer {
      // Deferred so it runs in order with the other tasks; the printer's consoleView must be
      // non-null by then.
      debugProcess.globalEvaluator.printAndStoreValueToInspect(value, expression, contentType, it.consoleView!!)
    })
  }

  override fun append(text: String, contentType: ConsoleViewContentType, style: String?) {
    tasks.add(object : Consumer<ConsolePrinter> {
      override fun consume(it: ConsolePrinter) {
        if (text.length > 1 && '\n' in text) {
          hasNewLines = true
        }

        // A fresh decoder per append, so escape state never carries over from one append call to
        // the next.
        AnsiEscapeDecoder().escapeText(text, ProcessOutputTypes.STDOUT, object : AnsiEscapeDecoder.ColoredTextAcceptor {
          override fun coloredTextAvailable(textChunk: String, attributes: Key<Any>) {
            // Chunks without a recognised ANSI color keep the caller's contentType.
            val chunkContentType = ConsoleViewContentType.getConsoleViewType(attributes) ?: contentType
            it.consoleView!!.print(textChunk, chunkContentType)
          }
        })
      }
    })
  }

  override fun printStackTrace(contentType: ConsoleViewContentType, stackTrace: StackTraceValue?) {
    if (stackTrace == null) {
      return
    }

    // Traces with no frames, or whose top frame URL is the literal "undefined", print nothing.
    if (!stackTrace.callFrames().isEmpty() && "undefined" != stackTrace.callFrames().first().url()) {
      newLine()
      indentIn()
      var currentStackTrace: StackTraceValue? = stackTrace
      while (currentStackTrace != null) {
        // The first trace's frames follow directly; each parent trace gets an "Async call from"
        // header with its description.
        if (currentStackTrace != stackTrace) {
          append("Async call from ${currentStackTrace.description}", contentType)
          newLine()
        }
        for (frame in currentStackTrace.callFrames()) {
          printIndent()
          append(if (frame.functionName().isEmpty()) "(anonymous function)" else frame.functionName(), contentType)
          append("\t", contentType)
          addHyperLink(frame.url(), frame.lineNumber, frame.columnNumber, frame.functionName(), true, frame.scriptId())
          newLine()
        }

        currentStackTrace = currentStackTrace.parent
      }
      indentOut()
    }
  }

  override fun groupStart(groupName: String, collapsed: Boolean) {
    tasks.add(Consumer {
      // Raising the level here means later printIndent tasks in the group indent one step (two
      // spaces) deeper.
      it.indentLevel++
      it.consoleView!!.print("> $groupName", ConsoleViewContentType.SYSTEM_OUTPUT)
    })
  }

  override fun groupEnd() {
    tasks.add(Consumer {
      it.indentLevel--
      if (it.indentLevel < 0) {
        it.indentLevel = 0
      }
      it.consoleView!!.print("<", ConsoleViewContentType.SYSTEM_OUTPUT)
    })
  }

  override fun addMessageLink(url: String, suggestedLine: Int, suggestedColumn: Int, functionName: String?, resolveToScript: Boolean, scriptId: String?) {
    addHyperLink(url, suggestedLine, suggestedColumn, functionName, resolveToScript, scriptId)
  }

  override fun addHyperLink(url: String, suggestedLine: Int, suggestedColumn: Int, functionName: String?, resolveToScript: Boolean, scriptId: String?) {
    var line = suggestedLine
    var column = suggestedColumn
    // With resolveToScript false, or no active or main VM, sourceInfo is null and the raw URL is
    // used instead.
    val sourceInfo = if (resolveToScript) debugProcess.activeOrMainVm?.let { debugProcess.getSourceInfo(it, scriptId, url, functionName, line, column) } else null
    var file: VirtualFile?
    var parsedUrl: Url?
    if (sourceInfo == null) {
      parsedUrl = Urls.parse(url, true)
      file = parsedUrl?.let { debugProcess.findFile(it) }
    }
    else {
      file = sourceInfo.file
      line = sourceInfo.line
      column = sourceInfo.column
      parsedUrl = null
    }

    val project = debugProcess.session.project
    // Unresolved files keep the URL, wrapped as unparsable if parsing failed; a negative line gets
    // no range marker; otherwise a lazy marker tracks the position.
    val annotation = if (file == null) {
      Annotation(parsedUrl ?: Urls.newUnparsable(url), line, column)
    }
    else if (line < 0) {
      Annotation(file, line, column, null)
    }
    else {
      Annotation(file, line, column, LazyRangeMarkerFactory.getInstance(project).createRangeMarker(file, line, column, false))
    }

    tasks.add(Consumer {
      val consoleView = it.consoleView
      if (consoleView != null) {
        val annoLine = annotation.line
        val annoFile = annotation.file
        // An existing annotation for the same file, line and column is reused, and the last
        // argument is then false.
        val existingAnno = if (annoLine >= 0 && annoFile != null) gutterProvider.lineToAnnotation.find(annoFile, annoLine, annotation.column) else null
        gutterProvider.lineToAnnotation.add(consoleView.contentSize, LineAnnotation(existingAnno ?: annotation, 0), existingAnno == null)
      }
    })
  }

  override fun printIndent() {
    tasks.add(Consumer { doPrintIndent(it) })
  }

  private fun doPrintIndent(it: ConsolePrinter) {
    var l = it.indentLevel
    // Two spaces per level, so indentLevel 3 prints six spaces.
    while (l-- > 0) {
      it.consoleView!!.print("  ", ConsoleViewContentType.SYSTEM_OUTPUT)
    }
  }

  override fun print(consolePrinter: ConsolePrinter) {
    // Captured before any output, so the related range spans the whole message.
    val startOffset = consoleView.contentSize
    hasNewLines = false

    try {
      if (consolePrinter.indentLevel != 0) {
        doPrintIndent(consolePrinter)
      }

      for (task in tasks) {
        task.consume(consolePrinter)
      }
    }
    finally {
      val containsNewLines = hasNewLines
      hasNewLines = false
      if (containsNewLines) {
        gutterProvider.relatedLines.add(startOffset, consoleView.contentSize)
      }
    }
  }
}
