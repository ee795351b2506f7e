/*
 * Shows a search bar in a console view's header while a search is active and puts the old header
 * back when it closes. Text typed into the bar goes into a FindModel copied from the IDE's
 * find-in-file settings. That model notifies this object, which asks the console view to find the
 * text asynchronously. When the result arrives, it updates the bar's background and status and
 * writes the model back to the shared find-in-file settings. Next and previous actions call the
 * view's own result selection, and closing also tells the view the session stopped and moves focus
 * back to the console editor.
 */
package com.intellij.javascript.debugger.console

import com.intellij.find.FindManager
import com.intellij.find.FindModel
import com.intellij.find.FindModel.FindModelObserver
import com.intellij.find.FindUtil
import com.intellij.find.SearchReplaceComponent
import com.intellij.find.SearchReplaceComponent.Listener
import com.intellij.find.SearchSession
import com.intellij.find.editorHeaderActions.NextOccurrenceAction
import com.intellij.find.editorHeaderActions.PrevOccurrenceAction
import com.intellij.find.editorHeaderActions.StatusTextAction
import com.intellij.find.editorHeaderActions.ToggleMatchCase
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.IdeFocusManager
import java.awt.Component

class WebConsoleSearchSession(private val webConsoleView: WebConsoleView, val project: Project) : SearchSession, FindModelObserver, Listener, DataProvider {
  private val searchComponent: SearchReplaceComponent
  private val previousHeaderComponent: Component
  val findModel: FindModel
  private var hasMatches: Boolean = false

  init {
    this.searchComponent = createSearchComponent()
    this.previousHeaderComponent = webConsoleView.headerComponent
    this.findModel = createFindModel()
    webConsoleView.headerComponent = searchComponent

    IdeFocusManager.getInstance(project).requestFocus(searchComponent.searchTextComponent, false)
  }

  private fun createFindModel(): FindModel {
    val findModel = FindModel()
    val findManager = FindManager.getInstance(project)
    findModel.copyFrom(findManager.findInFileModel)

    findModel.addObserver(this)
    return findModel
  }

  override fun findModelChanged(findModel: FindModel) {
    val stringToFind = findModel.stringToFind
    // The string and regex validity are captured before the asynchronous search starts, so the
    // callback can tell whether its result still matches what the user has typed.
    val incorrectRegex = findModel.isRegularExpressions && findModel.compileRegExp() == null
    this.performSearch().then({ hasMatches ->
      if (this.findModel.stringToFind != stringToFind) {
        return@then
      }
      this.hasMatches = hasMatches!!
      // Empty search text never turns the background red, even with no matches; a bad regex always
      // does.
      if (incorrectRegex || StringUtil.isNotEmpty(stringToFind) && !hasMatches) {
        searchComponent.setNotFoundBackground()
      }
      else {
        searchComponent.setRegularBackground()
      }
      searchComponent.setStatusText(if (incorrectRegex) "Incorrect regular expression" else "")
      searchComponent.update(stringToFind, "", false, findModel.isMultiline)
      FindUtil.updateFindInFileModel(project, findModel, false)
    })
  }

  override fun getComponent(): SearchReplaceComponent {
    return searchComponent
  }

  override fun hasMatches(): Boolean {
    return hasMatches
  }

  override fun searchForward() {
    webConsoleView.selectNextFindResult()
  }

  override fun searchBackward() {
    webConsoleView.selectPrevFindResult()
  }

  /**
   * Only the string and the case-sensitivity flag reach the view; the model's other options are
   * not passed here.
   */
  private fun performSearch() = webConsoleView.findText(findModel.stringToFind, findModel.isCaseSensitive)

  override fun searchFieldDocumentChanged() {
    val textToFind = searchComponent.searchTextComponent.text

    // Changing the model's string goes through the observer registered in createFindModel, which
    // is what starts a new search.
    findModel.stringToFind = textToFind
    // Text such as "a\nb" marks the model multiline, and that flag is passed on to
    // searchComponent.update after the search.
    findModel.isMultiline = textToFind.contains("\n")
  }

  override fun replaceFieldDocumentChanged() {
    // not used
  }

  override fun multilineStateChanged() {
  }

  override fun close() {
    webConsoleView.headerComponent = previousHeaderComponent
    webConsoleView.searchSessionStopped()

    IdeFocusManager.getInstance(project).requestFocus(webConsoleView.consoleEditor.contentComponent, false)
  }

  override fun getData(dataId: String): Any? {
    // Header actions such as next, previous and match case find this session through this lookup,
    // because it is installed as the bar's data provider.
    if (SearchSession.KEY.`is`(dataId)) {
      return this
    }

    return null
  }

  private fun createSearchComponent(): SearchReplaceComponent {
    val component = SearchReplaceComponent
      .buildFor(project, webConsoleView.component)
      .addPrimarySearchActions(PrevOccurrenceAction(), NextOccurrenceAction())
      .addExtraSearchActions(ToggleMatchCase(), StatusTextAction())
      .withCloseAction { this.close() }
      .withDataProvider(this)
      .build()

    component.addListener(this)
    return component
  }
}
