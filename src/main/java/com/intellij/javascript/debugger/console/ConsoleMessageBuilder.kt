package com.intellij.javascript.debugger.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.util.Consumer
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.runtime.StackTraceValue

/**
 * Builds one message of a VM for a console: the parts of the message are collected as tasks, which print them when
 * the whole message is printed, so that messages built at the same time don't mix.
 */
abstract class ConsoleMessageBuilder(protected val consoleView: ConsoleViewImpl, protected val debugProcess: JavaScriptDebugProcess<*>) {
  /**
   * Print runs the tasks in the order the parts were added. Nothing reaches the console before
   * that.
   */
  protected val tasks: MutableList<Consumer<ConsolePrinter>> = ArrayList()

  /**
   * @param source where the message comes from ("console-api", "network"...), null when unknown
   */
  abstract fun startMessage(contentType: ConsoleViewContentType, source: String?)

  abstract fun endMessage()

  /**
   * Prints the value; an object is kept, so it can be inspected later.
   *
   * @param expression the expression the value is of, null when it is a value the VM logged
   * @param xmlView    whether the value is a DOM node to show as markup
   */
  abstract fun printAndStoreValueToInspect(value: Value, expression: String?, contentType: ConsoleViewContentType, xmlView: Boolean)

  /**
   * @param style the CSS style the VM gave the text ("%c" in console.log), null for none
   */
  abstract fun append(text: String, contentType: ConsoleViewContentType, style: String? = null)

  abstract fun printStackTrace(contentType: ConsoleViewContentType, stackTrace: StackTraceValue?)

  abstract fun groupStart(groupName: String, collapsed: Boolean)

  abstract fun groupEnd()

  /**
   * The link to where the message comes from.
   */
  abstract fun addMessageLink(url: String, suggestedLine: Int, suggestedColumn: Int, functionName: String?, resolveToScript: Boolean, scriptId: String?)

  /**
   * A link to a place of a script: its local file (found through the script of the id or URL when asked to) or its URL.
   */
  abstract fun addHyperLink(url: String, suggestedLine: Int, suggestedColumn: Int, functionName: String?, resolveToScript: Boolean, scriptId: String?)

  abstract fun printIndent()

  /**
   * Prints the message into the console of the printer.
   */
  abstract fun print(consolePrinter: ConsolePrinter)

  fun newLine() {
    // Goes through append, so the line break is one more task, kept in order with the other parts.
    append("\n", ConsoleViewContentType.NORMAL_OUTPUT)
  }

  /**
   * The lines printed until indentOut are indented one level deeper.
   */
  fun indentIn() {
    // The level changes when the task runs at print time. It affects only the parts added after
    // this call.
    tasks.add(Consumer { it.indentLevel++ })
  }

  fun indentOut() {
    tasks.add(Consumer {
      // An extra indentOut stops at level 0, so the level never goes negative.
      if (it.indentLevel > 0) {
        it.indentLevel--
      }
    })
  }
}
