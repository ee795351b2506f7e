package com.intellij.javascript.debugger.console

import com.intellij.openapi.Disposable
import java.awt.event.KeyListener
import javax.swing.JComponent

/**
 * The browser component that shows the history of a web console: a page of the IDE whose script (its WebConsole
 * object) prints the messages. Calls made before the page is ready wait for it.
 */
interface ConsoleHtmlPanel : Disposable {
  fun getComponent(): JComponent

  fun load(mainUrl: String)

  /**
   * Runs the script in the page and returns what it gives, null on an error.
   */
  fun executeScript(s: String): Any?

  /**
   * The function to run once the page is ready, before the calls that waited for it.
   */
  fun onInit(function: () -> Unit)

  /**
   * Runs at once if the page is ready, otherwise it waits for the page.
   */
  fun runWhenPageReady(runnable: () -> Unit)

  fun addKeyListener(keyListener: KeyListener)

  /**
   * Makes several calls of the page's WebConsole object at once: the methods and their arguments.
   */
  fun runRequestsBatch(batch: List<Pair<String, Array<*>>>)

  /**
   * Calls the method of the page's WebConsole object and returns what it gives.
   */
  fun callJS(method: String, vararg args: Any?): Any?

  /**
   * Lets the page's script call the object (as "JSBridge").
   */
  fun setBridge(jsBridge: Any)
}
