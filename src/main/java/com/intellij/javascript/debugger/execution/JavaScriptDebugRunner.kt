/*
 * Runs or debugs a JavaScript debug configuration. A plain run only opens the configuration's URI
 * in a browser. A debug run prepares the engine, saves all documents and then starts an XDebugger
 * session. findEngineAndBrowser turns the stored engine id into an engine and a browser, falling
 * back step by step, and its choice depends on the extension flag from ILiveEditOptions.
 * startSession builds the file finder that maps script URLs to local files and uses the configured
 * remote mappings when the URL is not local.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.ide.browsers.BrowserLauncher
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.ide.browsers.actions.findUsingBrowser
import com.intellij.javascript.debugger.DebuggableFileFinderImpl
import com.intellij.javascript.debugger.JavaScriptDebugEngine
import com.intellij.javascript.debugger.RemoteDebuggingFileFinder
import com.intellij.javascript.debugger.createUrlToLocalMap
import com.intellij.javascript.debugger.engines
import com.intellij.javascript.debugger.findByBrowserIdOrNameOrEngineId
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

open class JavaScriptDebugRunner : AsyncProgramRunner<RunnerSettings>() {
  override fun canRun(executorId: String, profile: RunProfile) = profile is JavaScriptDebugConfiguration && (executorId == DefaultDebugExecutor.EXECUTOR_ID || executorId == DefaultRunExecutor.EXECUTOR_ID)

  override fun getRunnerId(): String = "JavascriptDebugRunner"

  /**
   * Lookup order is browser id or name, then browser id, name or engine id, then the first browser
   * accepted by BROWSER_CONDITION, then the first engine whose extension need matches. For a run
   * where nothing is found, the engine in the pair is null and only a browser is chosen.
   */
  protected fun findEngineAndBrowser(browserIdOrNameOrEngineId: String?, isRun: Boolean): Pair<JavaScriptDebugEngine, WebBrowser> {
    val useExtension = useExtension()

    var browserAndEngine = if (browserIdOrNameOrEngineId == null) null else JavaScriptDebugEngine.findByBrowserIdOrName(browserIdOrNameOrEngineId, useExtension)
    if (browserAndEngine != null) {
      return browserAndEngine
    }

    val engine = if (browserIdOrNameOrEngineId == null) null else findByBrowserIdOrNameOrEngineId(browserIdOrNameOrEngineId, useExtension)
    val debugEngine = if (engine == null) {
      // plain run needs no debug engine, only a browser to open
      if (isRun) {
        return Pair.create(null, findUsingBrowser())
      }

      val browser = WebBrowserManager.getInstance().getBrowsers(JavaScriptDebugSettingsEditor.BROWSER_CONDITION).firstOrNull()
      if (browser == null) {
        // Throws a NullPointerException when no registered engine matches the extension setting.
        engines.firstOrNull { it.requiresExtension == useExtension }!!
      }
      else {
        return Pair.create(JavaScriptDebugEngine.findByBrowser(browser, useExtension), browser)
      }
    }
    else {
      engine
    }

    // An engine with its own browser keeps it; otherwise the first configured browser of the
    // engine's family is used.
    return Pair(debugEngine, debugEngine.browser ?: WebBrowserManager.getInstance().getFirstBrowser(debugEngine.browserFamily))
  }

  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor> {
    val configuration = environment.runProfile as JavaScriptDebugConfiguration
    // Under the run executor no debugger is started, and the returned promise is already resolved.
    val isRun = environment.executor.id == DefaultRunExecutor.EXECUTOR_ID
    val engineAndBrowser = findEngineAndBrowser(configuration.engineId, isRun)
    if (isRun) {
      BrowserLauncher.getInstance().browse(configuration.uri!!, engineAndBrowser.second, environment.project)
      return Promises.resolvedPromise()
    }

    // The session starts only once the engine's preparation promise resolves, and all documents
    // are saved right before it.
    return engineAndBrowser.first!!.prepareDebugger(environment.project, engineAndBrowser.second)
      .then {
        FileDocumentManager.getInstance().saveAllDocuments()
        startSession(environment.project, environment, engineAndBrowser)
      }
  }

  /**
   * Returns false when the ILiveEditOptions service is not registered.
   */
  private fun useExtension(): Boolean {
    val liveEditOptions = ServiceManager.getService(ILiveEditOptions::class.java)
    return liveEditOptions != null && liveEditOptions.isUseJBChromeExtension
  }

  private fun startSession(project: Project, environment: ExecutionEnvironment, engineAndBrowser: Pair<JavaScriptDebugEngine, WebBrowser>): RunContentDescriptor {
    val configuration = environment.runProfile as JavaScriptDebugConfiguration
    val url = Urls.newFromIdea(configuration.uri!!)

    val defaultFileFinder = DebuggableFileFinderImpl(project, url)
    // For a URL outside the local file system, the default finder is wrapped with the
    // configuration's URL-to-local map.
    val fileFinder = if (url.isInLocalFileSystem) defaultFileFinder else RemoteDebuggingFileFinder(configuration.mappings!!.createUrlToLocalMap(), defaultFileFinder)
    // The session's content descriptor becomes the value of execute's promise.
    return XDebuggerManager.getInstance(environment.project).startSession(environment, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession) = engineAndBrowser.first!!.createDebugProcess(session, engineAndBrowser.second!!, fileFinder, url, null, true)
    }).runContentDescriptor
  }
}
