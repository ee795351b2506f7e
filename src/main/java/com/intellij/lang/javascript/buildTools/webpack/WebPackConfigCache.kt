/*
 * Keeps the evaluated webpack config of a project in memory and persists it with its timestamp and
 * version. Reading the value returns the cached copy at once and schedules a debounced refresh.
 * The refresh finds the config file, commits and saves its document on the UI thread under a write
 * action, then evaluates it on a sequential executor. loadState stores the result in the volatile
 * fields, which are shared between those threads. When the config changes it also restarts
 * analysis, and it triggers a roots change when the output path moves.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.impl.PsiModificationTrackerImpl
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.util.Alarm
import com.intellij.util.PathUtil
import com.intellij.util.concurrency.SequentialTaskExecutor
import java.util.concurrent.ExecutorService

@State(
  name = "webpackCache",
  storages = arrayOf(Storage("\$CACHE_FILE\$"))
)
class WebPackConfigCache(private val project: Project, private val manager: WebPackConfigManager, private val psiDocumentManager: PsiDocumentManager, private val fileDocumentManager: FileDocumentManager) : PersistentStateComponent<StampedConfig> {

  // Cancelling before each addRequest turns repeated calls into one pending refresh.
  private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, project)

  // Evaluations run one at a time in submission order, so a later result always replaces an
  // earlier one.
  private val threadPool: ExecutorService = SequentialTaskExecutor.createSequentialApplicationPoolExecutor("webpackExecutor")
  private val executor = WebPackExecutor()
  @Volatile
  private var config = WebPackConfig()
  @Volatile
  private var timestamp: Long = -1
  @Volatile
  private var version: Int = -1


  companion object {
    fun instance(project: Project): WebPackConfigCache = ServiceManager.getService(project, WebPackConfigCache::class.java)
  }

  // The returned config may be stale; each call pushes the pending refresh 3000 ms further out.
  fun value(): WebPackConfig {
    scheduleUpdate(3000)
    return config
  }

  private fun scheduleUpdate(timeout: Int) {
    // In unit test mode the state changes only through explicit loadState calls.
    if (ApplicationManager.getApplication().isUnitTestMode) return
    alarm.cancelAllRequests()
    alarm.addRequest({
      val path = manager.getConfigPathOrDefault()
      // An empty path counts as a missing file.
      val file = if (path.isNotEmpty()) VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path)) else null
      if (file != null) {
        val document = ReadAction.compute<Document?, Throwable> { fileDocumentManager.getDocument(file) }
        if (document != null) {
          ApplicationManager.getApplication().invokeLater({
            WriteAction.run<Throwable> {
              // Editor changes are flushed to disk first, because the evaluation is given the path
              // and file timestamp, not the document.
              if (psiDocumentManager.isUncommited(document) || fileDocumentManager.isDocumentUnsaved(document)) {
                psiDocumentManager.commitDocument(document)
                fileDocumentManager.saveDocument(document)
              }
              threadPool.submit {
                // re-evaluate only if the file changed since the cached evaluation or the cached version differs
                if (file.timeStamp != timestamp || version != 5) {
                  val start = System.currentTimeMillis()
                  val conf = executor.loadConfig(project, path, file.timeStamp)
                  Logger.getInstance(WebPackConfigCache::class.java).info("webpack config evaluation took ${System.currentTimeMillis() - start} ms")
                  loadState(conf)
                }
              }
            }
          }, project.disposed)
        }
      } else {
        // With no config file, the state resets to an empty config with timestamp -1 and keeps the
        // version, so no notification is shown.
        loadState(StampedConfig(version = version))
      }
    }, timeout)
  }

  // Builds a new holder from the current field values for persistence.
  override fun getState(): StampedConfig {
    return StampedConfig(config, timestamp, version)
  }

  // The platform calls this when it restores persisted state, and the refresh calls it with fresh
  // evaluation results.
  override fun loadState(state: StampedConfig) {
    val oldConfig = config
    config = state.config
    timestamp = state.timestamp
    version = state.version
    // WebPackConfig.equals compares resolve and output, so an unchanged evaluation result does not
    // restart analysis.
    if (oldConfig != config) {
      ApplicationManager.getApplication().invokeLater({
        (PsiModificationTracker.SERVICE.getInstance(project) as PsiModificationTrackerImpl).incCounter()
        DaemonCodeAnalyzer.getInstance(project).restart()
        // A roots change is costly, so it runs only when the output path actually differs.
        if (oldConfig.output.path != config.output.path) {
          WriteAction.run<Throwable> {
            ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(EmptyRunnable.getInstance(), false, true)
          }
        }
      }, project.disposed)
    }
    // The notice is shown for every state with a real timestamp, even when the config itself did
    // not change.
    if (timestamp != -1L) {
      val configPath = manager.getConfigPathOrDefault()
      executor.notifier.notify(project, "Module resolution rules from <a href='#'>${PathUtil.getFileName(configPath)}</a> are now used for coding assistance.", MessageType.INFO, configPath)
    }
  }

  // Refreshes with no delay, replacing any pending debounced request.
  fun configChanged() {
    scheduleUpdate(0)
  }
}
