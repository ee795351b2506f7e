/*
 * Persists the project's chosen webpack configuration file path and supplies the parsed config.
 * config() prefers a value set through setConfig and otherwise takes the project config cache's
 * value. getConfigPathOrDefault falls back to the first known webpack file in the project base
 * directory. loadState normalizes the incoming path and stores it, then notifies the cache only
 * when the stored path actually changes.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.lazyPub

@State(name = "WebPackConfiguration")
class WebPackConfigManager(val project: Project) : PersistentStateComponent<WebPackConfiguration> {

  companion object {
    fun instance(project: Project): WebPackConfigManager {
      return ServiceManager.getService(project, WebPackConfigManager::class.java)
    }
  }

  private val configuration = WebPackConfiguration()
  private val webpackNames = listOf("webpack.config.js", "webpack.config.ts", "webpack.base.conf.js", "webpack.dev.conf.js",
      "webpack.prod.conf.js", "webpack.babel.js")
  @Volatile private var forceConfig: WebPackConfig? = null
  private val configCache by lazyPub { WebPackConfigCache.instance(project) }
  /**
   * Computed once on first use, so a webpack file created later is not picked up as the default by
   * this manager.
   */
  private val defaultPath by lazyPub { calcDefaultPath() }

  fun config(): WebPackConfig {
    return forceConfig ?: configCache.value()
  }

  fun setConfig(config: WebPackConfig?) {
    this.forceConfig = config
  }

  fun getConfigPathOrDefault() = configuration.path ?: defaultPath

  private fun calcDefaultPath(): String {
    for (name in webpackNames) {
      if (LocalFileSystem.getInstance().findFileByPath("${project.basePath}/$name") != null) {
        return "${project.basePath}/$name"
      }
    }
    // Names are tried in list order, so webpack.config.js wins over webpack.config.ts; the result
    // is empty when none exists.
    return ""
  }

  override fun getState() = configuration

  override fun loadState(state: WebPackConfiguration) {
    val oldPath = configuration.path
    val newPath = state.path?.let { FileUtil.toSystemIndependentName(it) }
    // A path equal to the detected default is stored as null, so choosing the detected
    // webpack.config.js saves no explicit path.
    configuration.path = if (newPath == defaultPath) null else newPath
    if (configuration.path != oldPath) {
      configCache.configChanged()
    }
  }
}
