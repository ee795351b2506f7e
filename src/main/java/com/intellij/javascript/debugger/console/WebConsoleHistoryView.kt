package com.intellij.javascript.debugger.console

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

/**
 * The history of a web console: the page of the built-in server that shows the messages, in a browser component.
 * The icons the messages show are served to the page by the server, which gets them from the history they were
 * cached by.
 */
class WebConsoleHistoryView(val htmlPanel: ConsoleHtmlPanel) : Disposable {
  /**
   * Concurrent, as icons are cached and read from different threads.
   */
  private val icons = ConcurrentHashMap<String, Icon>()

  init {
    // Registered as a child, so the panel is disposed with this history.
    Disposer.register(this, htmlPanel)
    htmlPanel.load(ResourcesStaticServer.mainUrl)
  }

  /**
   * Keeps the icon for the page and returns the path the page loads it from.
   */
  fun cacheIcon(id: String, icon: Icon): String {
    // Caching the same id again replaces the icon kept before.
    icons.put(id, icon)
    return ResourcesStaticServer.cacheIconId(this, id)
  }

  fun getCachedIcon(id: String): Icon? = icons.get(id)

  override fun dispose() {
    // The server's caches for this history are cleared before its icons are dropped.
    ResourcesStaticServer.clearConsoleCaches(this)
    icons.clear()
  }
}
