/*
 * Hosts the web console page in a JavaFX WebView and holds back work until the page reports that
 * it is ready. The page signals readiness through an alert whose data is "command:ready". That
 * sets pageLoaded, runs the init handler and posts the queued requests to the FX thread in the
 * order they were queued. Scripts run through the engine, and a shared Gson turns arguments and
 * request batches into JSON.
 */
package com.intellij.javascript.debugger.console

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.javafx.JavaFxHtmlPanel
import java.awt.event.KeyListener
import javafx.application.Platform
import javafx.scene.web.WebEngine
import netscape.javascript.JSObject

class JavaFXConsoleHtmlPanel : JavaFxHtmlPanel(), ConsoleHtmlPanel {
  companion object {
    private val LOG = Logger.getInstance(JavaFXConsoleHtmlPanel::class.java)
    val gson: Gson = GsonBuilder().create()
  }

  /**
   * Volatile because the engine's alert handler sets it, and runWhenPageReady reads it from other
   * threads.
   */
  @Volatile var pageLoaded: Boolean = false

  private val platformRequests = mutableListOf<Runnable>()
  private var initHandler: (() -> Unit)? = null
  private var listener: KeyListener? = null

  override fun load(mainUrl: String) {
    runInPlatformWhenAvailable {
      webViewGuaranteed.engine.load(mainUrl)
    }
  }

  override fun executeScript(s: String): Any? {
    try {
      return webViewGuaranteed.engine.executeScript(s)
    }
    catch (e: Exception) {
      // A failure is logged and returned as null, so a caller cannot tell a failed script from one
      // that returned null.
      LOG.error("Error on script execution '$s'\n${e.message}", e)
      return null
    }
  }

  override fun registerListeners(engine: WebEngine) {
    engine.setOnAlert {
      if ("command:ready" == it.data) {
        pageLoaded = true
        LOG.info("WebConsole page loaded")
        pageInit()
      }
    }
  }

  override fun onInit(function: () -> Unit) {
    initHandler = function
  }

  private fun pageInit() {
    initHandler?.invoke()
    // The queue is drained under the same lock that runWhenPageReady holds when it decides whether
    // to enqueue.
    synchronized(platformRequests) {
      for (request in platformRequests) {
        Platform.runLater(request)
      }
      platformRequests.clear()
    }
    LOG.info("initialization complete")
  }

  override fun runWhenPageReady(runnable: () -> Unit) {
    synchronized(platformRequests) {
      if (!pageLoaded) {
        platformRequests.add(Runnable { runnable() })
        return
      }
    }

    // Off the FX thread, the caller must be the IDE dispatch thread or the assertion fails. The
    // work is then posted to the FX thread.
    if (!Platform.isFxApplicationThread()) {
      ApplicationManager.getApplication().assertIsDispatchThread()
      Platform.runLater { runnable() }
    }
    else {
      runnable()
    }
  }

  override fun addKeyListener(keyListener: KeyListener) {
    runInPlatformWhenAvailable {
      listener = keyListener
      myPanel?.addKeyListener(keyListener)
    }
  }

  override fun runRequestsBatch(batch: List<Pair<String, Array<*>>>) {
    executeScript("window.processRequests(${gson.toJson(batch)})")
  }

  override fun callJS(method: String, vararg args: Any?): Any? {
    // For example, args 1 and "a" produce WebConsole.instance().m(...[1,"a"]); which spreads the
    // JSON array into separate arguments.
    val jsArgs = if (args.isNotEmpty()) "..." + gson.toJson(args) else ""
    return executeScript("WebConsole.instance().$method($jsArgs);")
  }

  override fun setBridge(jsBridge: Any) {
    (executeScript("window") as JSObject).setMember("JSBridge", jsBridge)
  }

  override fun dispose() {
    super<JavaFxHtmlPanel>.dispose()
    runInPlatformWhenAvailable {
      myPanel?.scene?.window?.hide()
      myPanel?.removeKeyListener(listener)
      listener = null
    }
    initHandler = null
    platformRequests.clear()
  }
}
