package com.intellij.lang.javascript.flow.lsp

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Keeps the errors the Flow language server publishes, per file, and tells the server which files
 * the editors show. Flow checks what is saved on disk: an edit of an open file asks the service to
 * save (when auto-save is on), and each save is passed on to the server with the saved text.
 */
class FlowJSHighlightingCache(private val project: Project) : Disposable {
  /**
   * Keyed by path: toPath gives the key when storing and VirtualFile.path when reading, so both
   * must name a file the same way.
   */
  private val highlights = ConcurrentHashMap<String, MutableList<JSAnnotationError>>()

  /**
   * Open files with the version last sent for them; the disposable ends the edit listener.
   */
  private val openedFiles = ConcurrentHashMap<VirtualFile, OpenedFile>()

  private class OpenedFile(val listenerDisposable: Disposable) {
    // didOpen sends 0; each save raises it by one.
    @Volatile var version = 0
  }

  /**
   * Every error the server reported for every file.
   */
  val allHighlights: MutableList<JSAnnotationError>
    get() = highlights.values.flatMapTo(mutableListOf()) { it }

  /**
   * The errors of the file, or null when the server has reported nothing for it yet.
   */
  fun getHighlights(file: PsiFile): MutableList<JSAnnotationError>? {
    val virtualFile = file.originalFile.viewProvider.virtualFile
    // A copy, so the caller may change the list without touching the cache.
    return highlights[virtualFile.path]?.toMutableList()
  }

  fun openEditor(file: VirtualFile, service: FlowJSLspService) {
    val server = service.languageServer ?: return
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    val listenerDisposable = Disposer.newDisposable()
    val opened = OpenedFile(listenerDisposable)
    // A second editor of an already open file adds no listener and sends no didOpen; the fresh
    // disposable is dropped at once.
    if (openedFiles.putIfAbsent(file, opened) != null) {
      Disposer.dispose(listenerDisposable)
      return
    }
    // Under this cache, so disposing the cache also ends the edit listener.
    Disposer.register(this, listenerDisposable)
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Edits are not sent themselves; only the save that follows reaches the server, through
        // fileSaved.
        service.requestSave()
      }
    }, listenerDisposable)
    server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(toURI(file), LANGUAGE_ID, opened.version, document.text)))
  }

  fun closeLastEditor(file: VirtualFile, server: LanguageServer) {
    // Null for a file never opened or already closed; then no didClose is sent.
    val opened = openedFiles.remove(file) ?: return
    Disposer.dispose(opened.listenerDisposable)
    server.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(toURI(file))))
  }

  /**
   * Only open files are known to the server by their text; the others it reads from disk anyway.
   */
  fun fileSaved(file: VirtualFile, server: LanguageServer) {
    val opened = openedFiles[file] ?: return
    // Without a loaded document nothing is sent and the version stays as it is.
    val document = FileDocumentManager.getInstance().getCachedDocument(file) ?: return
    val uri = toURI(file)
    val text = document.text
    // Raised before sending, so each change carries a higher version than the one before: didOpen
    // 0, first save 1.
    opened.version++
    server.textDocumentService.didChange(DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, opened.version),
                                                                     listOf(TextDocumentContentChangeEvent(text))))
    // didChange goes first so the server holds the saved text when it gets didSave.
    server.textDocumentService.didSave(DidSaveTextDocumentParams(TextDocumentIdentifier(uri), text))
  }

  /**
   * Replaces the errors of one file with the ones just published and highlights the file again.
   */
  fun diagnosticsPublished(params: PublishDiagnosticsParams) {
    val path = toPath(params.uri)
    val errors = params.diagnostics.mapTo(mutableListOf<JSAnnotationError>()) { diagnostic ->
      val range = diagnostic.range
      // the result takes one-based lines and columns
      JSLanguageServiceAnnotationResult(diagnostic.message, null, path, categoryOf(diagnostic.severity),
                                        range.start.line + 1, range.start.character + 1,
                                        range.end.line + 1, range.end.character + 1)
    }
    // An empty publication leaves an empty list, not null, so getHighlights then returns an empty
    // list.
    highlights[path] = errors
    restartHighlighting(path)
  }

  private fun restartHighlighting(path: String) {
    // publishDiagnostics runs on the protocol's listening thread; restarting the daemon is put on
    // the UI thread.
    ApplicationManager.getApplication().invokeLater {
      // The project may be closed before the queued task runs.
      if (project.isDisposed) return@invokeLater
      val virtualFile = LocalFileSystem.getInstance().findFileByPath(path) ?: return@invokeLater
      // findFile needs read access.
      val psiFile = ApplicationManager.getApplication().runReadAction<PsiFile?> { PsiManager.getInstance(project).findFile(virtualFile) }
      if (psiFile != null) DaemonCodeAnalyzer.getInstance(project).restart(psiFile)
    }
  }

  /**
   * Error and a missing severity both count as "error".
   */
  private fun categoryOf(severity: DiagnosticSeverity?): String =
    when (severity) {
      DiagnosticSeverity.Warning -> "warning"
      DiagnosticSeverity.Information -> "info"
      DiagnosticSeverity.Hint -> "hint"
      else -> "error"
    }

  override fun dispose() {
    // The edit listeners' disposables are registered under this one, so Disposer ends them; no
    // didClose is sent here.
    openedFiles.clear()
    highlights.clear()
  }

  companion object {
    private const val LANGUAGE_ID = "javascript"
  }
}
