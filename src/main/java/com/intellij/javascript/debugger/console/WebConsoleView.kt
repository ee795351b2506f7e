package com.intellij.javascript.debugger.console

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A web console: the history of the messages (a page, see WebConsoleHistoryView) above the editor the expressions
 * to evaluate are typed in, under a header (the search bar while the history is searched). The search is done by
 * the page's script.
 */
class WebConsoleView(val project: Project, private val historyView: WebConsoleHistoryView, val consoleEditor: Editor) : Disposable {
  private val panel = JPanel(BorderLayout())

  init {
    // The history is a child of the view, so it is disposed with it and dispose() has nothing left
    // to do.
    Disposer.register(this, historyView)
    panel.add(historyView.htmlPanel.getComponent(), BorderLayout.CENTER)
    panel.add(consoleEditor.component, BorderLayout.SOUTH)
  }

  val component: JComponent
    get() = panel

  /**
   * The component above the history; an empty one when there is none.
   */
  var headerComponent: Component = JPanel()
    set(value) {
      // The old header is removed first so only one component sits at NORTH; revalidate and
      // repaint make the swap show at once.
      panel.remove(field)
      field = value
      panel.add(value, BorderLayout.NORTH)
      panel.revalidate()
      panel.repaint()
    }

  /**
   * The search bar was closed: the occurrences are no longer highlighted.
   */
  fun searchSessionStopped() {
    // Deferred until the page is loaded, as the function lives in the page's script.
    historyView.htmlPanel.runWhenPageReady { historyView.htmlPanel.callJS("clearFindResults") }
  }

  /**
   * Highlights the occurrences of the text in the history and selects the first; the promise tells whether there is
   * any.
   */
  fun findText(text: String, caseSensitive: Boolean): Promise<Boolean> {
    // Stays pending until the page is ready and the search has run.
    val result = AsyncPromise<Boolean>()
    historyView.htmlPanel.runWhenPageReady {
      // An empty text finds nothing without asking the page; only a result of exactly true counts
      // as found.
      result.setResult(text.isNotEmpty() && historyView.htmlPanel.callJS("findText", text, caseSensitive) == true)
    }
    return result
  }

  fun selectNextFindResult() {
    historyView.htmlPanel.runWhenPageReady { historyView.htmlPanel.callJS("selectNextFindResult") }
  }

  fun selectPrevFindResult() {
    historyView.htmlPanel.runWhenPageReady { historyView.htmlPanel.callJS("selectPrevFindResult") }
  }

  override fun dispose() {
    // the history is disposed with the view, as its child
  }
}
