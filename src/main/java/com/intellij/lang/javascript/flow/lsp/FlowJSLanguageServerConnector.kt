package com.intellij.lang.javascript.flow.lsp

import com.intellij.execution.process.ProcessHandler
import com.intellij.lang.javascript.JSBundle
import com.intellij.lang.javascript.flow.FlowJSSettingsManager
import com.intellij.lang.javascript.flow.ResendingOSProcessHandler
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceConnector
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Starts "flow lsp" for the config root and speaks the language server protocol with it over the
 * process's standard input and output. The errors the server publishes go to
 * [myHighlightingCache]; what the process prints to its error output shows in the Flow console.
 */
class FlowJSLanguageServerConnector(private val project: Project, private val config: FlowJSConfig) : JSLanguageServiceConnector, Disposable {
  val myHighlightingCache = FlowJSHighlightingCache(project)

  /**
   * The server, once the process is started; null again after disposal.
   */
  @Volatile
  var server: LanguageServer? = null
    private set

  @Volatile
  private var initializeError: String? = null

  @Volatile
  private var listening: Future<Void>? = null

  init {
    Disposer.register(this, myHighlightingCache)
  }

  override fun connect(): ProcessHandler? {
    val executable = FlowJSSettingsManager.getInstance(project).rawSettings.flowExecutable
    if (executable == null) {
      initializeError = JSBundle.message("js.flow.enable.flow.service.error.empty")
      return null
    }
    val commandLine = executable.createCommandLine(project)
    commandLine.addParameter(LSP_COMMAND)
    commandLine.setWorkDirectory(config.configDirectory.path)
    commandLine.charset = StandardCharsets.UTF_8
    val process = commandLine.createProcess()

    val launcher = LSPLauncher.createClientLauncher(FlowJSLanguageClient(), process.inputStream, process.outputStream)
    server = launcher.remoteProxy
    listening = launcher.startListening()
    // the standard output belongs to the protocol: the handler reads only the error output
    return ResendingOSProcessHandler(ErrorOutputProcess(process), commandLine.commandLineString)
  }

  override fun awaitReadyNotification(processHandler: ProcessHandler): Boolean {
    processHandler.startNotify()
    val server = server ?: return false
    val params = InitializeParams()
    params.processId = ProcessHandle.current().pid().toInt()
    params.rootUri = toURI(config.configDirectory)
    params.capabilities = ClientCapabilities()
    try {
      server.initialize(params).get(INITIALIZE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }
    catch (e: TimeoutException) {
      LOG.info("Flow language server did not answer the initialize request in $INITIALIZE_TIMEOUT_SECONDS s")
      return false
    }
    catch (e: ExecutionException) {
      initializeError = JSBundle.message("js.flow.enable.flow.service.error.message", e.cause?.message ?: e.message ?: "")
      return false
    }
    server.initialized(InitializedParams())
    return true
  }

  override fun getInitializeError(): String? = initializeError

  /**
   * Asks the server to shut down and exit; the executor this connector belongs to ends the process
   * afterwards.
   */
  override fun dispose() {
    val server = server ?: return
    this.server = null
    try {
      server.shutdown().get(SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
      server.exit()
    }
    catch (e: Exception) {
      LOG.debug("Flow language server did not shut down", e)
    }
    finally {
      listening?.cancel(true)
    }
  }

  private inner class FlowJSLanguageClient : LanguageClient {
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
      myHighlightingCache.diagnosticsPublished(diagnostics)
    }

    override fun showMessage(messageParams: MessageParams) {
      LOG.info("Flow: " + messageParams.message)
    }

    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> {
      // no action is chosen: the server goes on with its default
      LOG.info("Flow: " + requestParams.message)
      return CompletableFuture.completedFuture(null)
    }

    override fun logMessage(message: MessageParams) {
      LOG.debug("Flow: " + message.message)
    }

    override fun telemetryEvent(`object`: Any?) {
      LOG.trace("Flow telemetry: $`object`")
    }
  }

  /**
   * The process as the handler sees it: with no standard output of its own, since that is read by
   * the protocol.
   */
  private class ErrorOutputProcess(private val process: Process) : Process() {
    override fun getOutputStream(): OutputStream = process.outputStream
    override fun getInputStream(): InputStream = InputStream.nullInputStream()
    override fun getErrorStream(): InputStream = process.errorStream
    override fun waitFor(): Int = process.waitFor()
    override fun waitFor(timeout: Long, unit: TimeUnit): Boolean = process.waitFor(timeout, unit)
    override fun exitValue(): Int = process.exitValue()
    override fun destroy() = process.destroy()
    override fun destroyForcibly(): Process = process.destroyForcibly()
    override fun isAlive(): Boolean = process.isAlive
    override fun toHandle(): ProcessHandle = process.toHandle()
  }

  companion object {
    private val LOG = Logger.getInstance(FlowJSLanguageServerConnector::class.java)
    private const val LSP_COMMAND = "lsp"
    private const val INITIALIZE_TIMEOUT_SECONDS = 30L
    private const val SHUTDOWN_TIMEOUT_MILLIS = 500L
  }
}
