/*
 * Connects the Flow language server to the IDE's JavaScript service. Definition, type and
 * completion requests turn a PSI offset into an LSP document position, send it through the
 * server's text document service and wait a bounded time for the answer. Highlights are never
 * requested on demand; they are read from a cache on the connector, which is fed by editor open,
 * close and save events. createLanguageServiceQueue builds the executor that owns the connector,
 * and the server, connector and cache properties all reach it through process, so they are null
 * until that executor exists. Unsaved Flow documents are saved in batches through one alarm, and
 * dispose stops the server before the base cleanup.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.ide.GeneralSettings
import com.intellij.lang.javascript.JSBundle
import com.intellij.lang.javascript.flow.FlowJSServerService
import com.intellij.lang.javascript.flow.FlowJSSettingsManager
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.service.JSFileHighlightingInfo
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder
import com.intellij.lang.javascript.service.JSLanguageServiceExecutorImpl
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Alarm
import com.intellij.util.SingleAlarm
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentPositionParams
import org.eclipse.lsp4j.services.LanguageServer

class FlowJSLspService(config: FlowJSConfig, project: Project, consoleId: String) :FlowJSServerService(config, project, consoleId) {

  private val myReporter = createDefaultReporter()

  /**
   * Runs on the Swing thread after SAVE_DELAY, and is tied to this service as its parent so it is
   * disposed with it; being a SingleAlarm, requests made while a run is pending share that run.
   */
  private val saveAlarm = SingleAlarm(Runnable {
    val filesToSave = getUnsavedFlowDocuments(myProject, null)
    if (filesToSave.isNotEmpty())
      saveFiles(filesToSave)
  }, SAVE_DELAY, Alarm.ThreadToUse.SWING_THREAD, this)

  /**
   * Null whenever the connector is missing, so every request method below bails out early instead
   * of failing.
   */
  val languageServer: LanguageServer?
    get() {
      val serverConnector = languageServerConnector
      return serverConnector?.server
    }

  private val languageServerConnector: FlowJSLanguageServerConnector?
    get() {
      val externalService = process
      // The cast is nullable: if the executor exists but its protocol is not a
      // FlowJSLanguageServerConnector this throws, so the null result comes only from a missing or
      // differently typed process.
      return (externalService as? JSLanguageServiceExecutorImpl)?.protocol as FlowJSLanguageServerConnector?
    }

  /**
   * Looked up again on every access rather than stored, so it always follows the connector of
   * whatever executor process currently holds.
   */
  private val highlightingCache: FlowJSHighlightingCache?
    get() {
      val connector = languageServerConnector
      return connector?.myHighlightingCache
    }

  init {
    // Runs for each new service instance, so the warning can appear again each time the service is
    // created.
    checkUseSafeWrite(project)
  }

  // On Windows, warn when safe write is enabled and offer to turn it off
  private fun checkUseSafeWrite(project: Project) {
    if (SystemInfo.isWindows) {
      val settings = GeneralSettings.getInstance()
      if (settings.isUseSafeWrite) {
        val notification = NotificationGroup.balloonGroup(JSBundle.message("js.flow.service.notification.group")).createNotification(null, null, JSBundle.message("js.flow.lsp.on.windows.warning"), NotificationType.WARNING)
        notification.addAction(object : AnAction(JSBundle.message("js.flow.lsp.on.windows.disable.safe.write")) {
          override fun actionPerformed(e: AnActionEvent) {
            // Settings are fetched again inside the action because it runs later, when the user
            // clicks; expiring the notification removes it once the setting is off.
            val settings = GeneralSettings.getInstance()
            settings.isUseSafeWrite = false
            notification.expire()
          }
        })
        notification.notify(project)
      }
    }
  }

  override fun openEditor(file: VirtualFile) {
    // Does nothing while no connector exists; createLanguageServiceQueue replays open files once
    // one does.
    highlightingCache?.openEditor(file, this)
  }

  override fun closeLastEditor(file: VirtualFile) {
    val cache = highlightingCache
    // The cache and the server both come from the same connector, so the server is looked up only
    // after a cache was found.
    cache?.closeLastEditor(file, languageServer!!)
  }

  override fun getDefinitionOfElement(document: Document, element: PsiElement): PsiElement? {
    val server = languageServer ?: return null
    val params = getPositionParams(element.containingFile, document, element.textOffset)
    val definitionFuture = server.textDocumentService.definition(DefinitionParams(params.textDocument, params.position))
    val definitionEither = JSLanguageServiceUtil.awaitFuture(definitionFuture, DEFINITION_TIMEOUT_MILLIS) ?: return null
    // Only a single location is accepted; with zero or several candidates no element is returned.
    if (definitionEither.left.size != 1)
      return null
    val loc = definitionEither.left[0] as Location
    // The location URI is converted to a local path; a file the local file system cannot find
    // yields null.
    val file = LocalFileSystem.getInstance().findFileByPath(VfsUtil.urlToPath(loc.uri)) ?: return null
    val line = loc.range.start.line
    // LSP lines and characters are zero-based and are passed unchanged to getElementByPosition.
    return getElementByPosition(file, line, loc.range.start.character)
  }

  override fun findModuleOfElement(document: Document, element: PsiElement): PsiElement? {
    // Module lookup reuses definition lookup, so both give the same element.
    return getDefinitionOfElement(document, element)
  }

  override fun getTypeOfElement(element: JSElement): String? {
    val server = languageServer ?: return null
    val file = element.containingFile
    val document = PsiDocumentManager.getInstance(myProject).getDocument(file)
    if (document == null)
      return null
    val params = getPositionParams(file, document, element.textOffset)
    val hover = JSLanguageServiceUtil.awaitFuture(server.textDocumentService.hover(HoverParams(params.textDocument, params.position)), TYPEOF_TIMEOUT_MILLIS) ?: return null
    // Only the list form of hover contents is used, and only its first entry: a plain string is
    // returned as is, otherwise the MarkedString value, so a hover of "number" yields "number".
    if (hover.contents.left.isEmpty())
      return null
    val ends = hover.contents.left[0]
    return if (ends?.left != null) ends.left else ends?.right?.value
  }

  /**
   * Nothing needs preparing before completion for this server.
   */
  override fun beforeCompletion(context: CompletionInitializationContext) {

  }

  override fun getCompletionOfElement(originalFile: PsiFile, document: Document, parameters: CompletionParameters, text: String): Map<String, String> {
    val server = languageServer ?: return mapOf()
    val params = getPositionParams(originalFile, document, parameters.offset)
    val completionFuture = server.textDocumentService.completion(CompletionParams(params.textDocument, params.position))
    val completionItemsEither = JSLanguageServiceUtil.awaitFuture(completionFuture, COMPLETION_TIMEOUT_MILLIS)
    // The server may answer with a bare item list or a CompletionList; if neither arrives, the
    // result is an empty map. toMap keeps the last detail for a repeated label, so items "foo":
    // "number" then "foo": "string" leave foo mapped to "string".
    return (completionItemsEither?.left ?: (completionItemsEither?.right as CompletionList?)?.items ?: listOf<CompletionItem>())
      .map { Pair<String, String>(it.label, it.detail) }.toMap()
  }

  private fun getPositionParams(originalFile: PsiFile, document: Document, offset: Int): TextDocumentPositionParams {
    val file = originalFile.getVirtualFile()
    val id = TextDocumentIdentifier(toURI(file))
    // The document converts the character offset into the line and character pair that LSP
    // positions use.
    val pos = getPositionByOffset(document, offset)
    return TextDocumentPositionParams(id, pos)
  }

  override fun getAllErrors(): MutableList<JSAnnotationError> {
    // Errors for all files come straight from the cache; with no connector the list is empty.
    return highlightingCache?.allHighlights ?: mutableListOf()
  }

  override fun getCoverageOfFile(originalFile: PsiFile): MutableList<JSAnnotationError> {
    // Flow coverage is not provided by this service, so the list is always empty.
    return mutableListOf()
  }

  override fun highlight(file: PsiFile, info: JSFileHighlightingInfo): CompletableFuture<MutableList<JSAnnotationError>>? {
    // Null tells the caller no highlights are available; otherwise the cached errors are logged to
    // the reporter and returned as an already completed future.
    val errors = highlightingCache?.getHighlights(file)
    if (errors != null) {
      myReporter.logCurrentErrors(info.file, errors)
      return CompletableFuture.completedFuture(errors)
    }
    return null
  }

  override fun createLanguageServiceQueue(): JSLanguageServiceExecutorImpl {
    val connector = FlowJSLanguageServerConnector(myProject, myConfig)
    val r = JSLanguageServiceExecutorImpl(myProject, connector, myProcessConnector, myReporter)
    // The connector is disposed together with the executor that uses it.
    Disposer.register(r, connector)
    // Files already open when the executor starts get open notifications, read under a read action
    // because the opened-file lookup touches PSI.
    r.submit("Initializing opened files", Callable {
      ApplicationManager.getApplication().runReadAction {
        JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, acceptableFilesFilter).forEach {
          openEditor(it.key)
        }
      }
    });
    // Registered with the executor as its disposable, so the listener goes away with it; only
    // changes made by a save are forwarded to the cache.
    VirtualFileManager.getInstance().addVirtualFileListener(object : VirtualFileListener {
      override fun contentsChanged(event: VirtualFileEvent) {
        if (event.isFromSave)
          highlightingCache?.fileSaved(event.file, languageServer!!)
      }
    }, r)


    return r
  }

  override fun dispose() {
    try {
      // Run "flow stop" in the config directory to shut the server down
      val command = FlowJSSettingsManager.getInstance(myProject).rawSettings.flowExecutable?.createCommandLine(myProject)
      command?.addParameter("stop")
      command?.setWorkDirectory(myConfig.configDirectory.path)
      command?.createProcess()
    } finally {
      // The base disposal runs even if building or starting the stop command throws.
      super.dispose()
    }
  }

  fun requestSave() {
    // Without auto-save enabled nothing is scheduled; otherwise the alarm saves unsaved Flow
    // documents after the delay.
    if (FlowJSSettingsManager.isAutoSaveEnabled(myProject))
      saveAlarm.request()
  }
}
