package com.intellij.javascript.debugger.console

/**
 * A message of a VM for the console: it prints itself through the message builder of the console.
 */
interface ConsoleMessage {
  /**
   * The message adds its parts to the builder, and the builder decides when they reach the
   * console.
   */
  fun print(builder: ConsoleMessageBuilder)
}
