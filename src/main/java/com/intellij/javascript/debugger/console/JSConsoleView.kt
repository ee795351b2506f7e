/*
 * Wraps a guttered language console so that reads of its content take the read half of a shared
 * ReentrantReadWriteLock, and every change to it takes the write half: printing, flushing,
 * clearing and disposing. Clearing also resets the gutter provider under the same lock. Repeat
 * counts and message builders are handed to that provider.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.console.LanguageConsoleBuilder.GutteredLanguageConsole
import com.intellij.execution.console.LanguageConsoleBuilder.MyHelper
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.jetbrains.debugger.Vm

internal class JSConsoleView(private val contentLock: ReentrantReadWriteLock, helper: MyHelper, private val gutterContentProvider: EditorConsoleGutterProvider,
                             val debugProcess: JavaScriptDebugProcess<*>) : GutteredLanguageConsole(helper, gutterContentProvider), WebConsole {
  override fun clear() {
    contentLock.write {
      super.clear()
      // Runs inside the same write lock as super.clear(), so a holder of the read lock never sees
      // the text cleared while the gutter entries remain.
      gutterContentProvider.doClear()
    }
  }

  public override fun hasDeferredOutput() = contentLock.read { super.hasDeferredOutput() }

  override fun dispose() {
    contentLock.write {
      super.dispose()
    }
  }

  override fun print(text: String, contentType: ConsoleViewContentType, info: HyperlinkInfo?) {
    contentLock.write {
      super.print(text, contentType, info)
    }
  }

  public override fun getContentSize() = contentLock.read { super.getContentSize() }

  public override fun flushDeferredText() {
    contentLock.write {
      super.flushDeferredText()
    }
  }

  override fun doClear() {
    contentLock.write {
      super.doClear()
    }
  }

  override fun increaseLastMessageRepeatCount() {
    gutterContentProvider.increaseLastMessageRepeatCount(this)
  }

  /**
   * A new builder is made on each call, and the vm argument is not used.
   */
  override fun getMessageBuilder(vm: Vm): ConsoleMessageBuilder = EditorConsoleMessageBuilder(this, debugProcess, gutterContentProvider)
}
