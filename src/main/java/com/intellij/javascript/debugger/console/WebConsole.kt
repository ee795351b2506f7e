package com.intellij.javascript.debugger.console

import org.jetbrains.debugger.Vm

/**
 * A console the messages of a VM (console.log and the like) are printed into.
 */
interface WebConsole {
  /**
   * Removes the messages printed so far from the console.
   */
  fun clear()

  /**
   * The last message was printed once more: its repeat count grows instead of the message being printed again.
   */
  fun increaseLastMessageRepeatCount()

  /**
   * A builder of one message of the VM for this console.
   */
  fun getMessageBuilder(vm: Vm): ConsoleMessageBuilder
}
