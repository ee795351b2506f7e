/*
 * Writes debugger console messages into the session's web console, folding a message equal to the
 * previous one into a repeat count instead of printing it again. addMessage and clear only read or
 * change the last-message state while holding the write lock of a shared read-write lock, which
 * the calling thread may already hold for reading. clear() resets that state and empties the
 * console. Nothing is written while printing is disabled or the session has no tab.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.LOG
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.util.concurrent.locks.ReentrantReadWriteLock
import org.jetbrains.wip.WipVm

class ConsolePrinter(val debugProcess: JavaScriptDebugProcess<*>) {
  /**
   * Data of the last printed message, compared with each new one by the caller's equality; null
   * after a clear.
   */
  private var lastMessage: Any? = null

  var enabled = true

  internal var indentLevel = 0

  internal val lock = ReentrantReadWriteLock()

  internal val consoleView: ConsoleView?
    get() = getConsoleView(false) as ConsoleView?

  private fun getConsoleView(notifyEdited: Boolean): WebConsole? {
    if (!enabled) {
      return null
    }

    val session = debugProcess.session
    if (session is XDebugSessionImpl && session.sessionTab == null) {
      return null
    }

    var jsConsoleView = debugProcess.getJSConsoleView(notifyEdited)
    // A view that is not a WebConsole yields null, just as if no console existed.
    return (if (jsConsoleView is WebConsole) jsConsoleView else null) as WebConsole?
  }

  fun clear() {
    // read locks held by this thread must be released before the write lock can be taken
    val readLock = lock.readLock()
    // If this thread holds the write lock it is reentrant, so nothing is released; otherwise a
    // thread holding two read locks releases both, takes the write lock and later takes both back.
    val readLockCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
    for (i in 0..readLockCount - 1) {
      readLock.unlock()
    }
    val writeLock = lock.writeLock()
    writeLock.lock()
    try {
      getConsoleView(true)?.clear()
      doClear()
    }
    finally {
      // Read locks are taken back before the write lock is released, a downgrade the lock permits,
      // so no other writer gets in between.
      for (i in 0..readLockCount - 1) {
        readLock.lock()
      }
      writeLock.unlock()
    }
  }

  internal fun doClear() {
    debugProcess.consoleCleared()
    lastMessage = null
    indentLevel = 0
    consoleView?.clear()
  }

  companion object {
    val CONSOLE_INFO_KEY = Key<Any>("CONSOLE_INFO_KEY")

    init {
      ConsoleViewContentType.registerNewConsoleViewType(CONSOLE_INFO_KEY, ConsoleViewContentType.LOG_EXPIRED_ENTRY)
    }
  }

  fun <T> addMessage(messageData: T, messageDataEquals: (Any?, Any?) -> Boolean, messageGetter: (T) -> ConsoleMessage, vm: WipVm) {
    val consoleView = getConsoleView(true)
    if (consoleView == null) {
      LOG.debug("message is missed")
      return
    }

    val readLock = lock.readLock()
    val readLockCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
    for (i in 0..readLockCount - 1) {
      readLock.unlock()
    }

    val writeLock = lock.writeLock()
    writeLock.lock()

    val messageIsDuplicated = try {
      // A repeat only raises the count on the console's last entry and returns without building
      // the message.
      if (messageDataEquals(lastMessage, messageData)) {
        consoleView.increaseLastMessageRepeatCount()
        true
      }
      else {
        false
      }
    }
    finally {
      for (i in 0..readLockCount - 1) {
        readLock.lock()
      }
      writeLock.unlock()
    }

    if (messageIsDuplicated) {
      return
    }

    // Building and formatting run with no lock held, which is why the check below has to be
    // repeated.
    val message = messageGetter(messageData)
    val messageBuilder = consoleView.getMessageBuilder(vm)
    message.print(messageBuilder)

    val readLock2 = lock.readLock()
    val readLockCount2 = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
    for (i in 0..readLockCount2 - 1) {
      readLock2.unlock()
    }
    val writeLock2 = lock.writeLock()
    writeLock2.lock()
    try {
      // the same message may have been added while the lock was not held
      if (messageDataEquals(lastMessage, messageData)) {
        consoleView.increaseLastMessageRepeatCount()
      }
      else {
        messageBuilder.print(this)
        lastMessage = messageData
      }
    }
    finally {
      for (i in 0..readLockCount2 - 1) {
        readLock2.lock()
      }
      writeLock2.unlock()
    }
  }
}
