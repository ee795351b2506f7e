/*
 * Holds the visibility toggles for console message categories, with defaults that show every
 * category except debug.
 */
package com.intellij.javascript.debugger.console

class WebConsoleViewSettings {
  var showErrors: Boolean = SHOW_ERRORS_DEFAULT
  var showWarnings: Boolean = SHOW_WARNINGS_DEFAULT
  var showInfo: Boolean = SHOW_INFO_DEFAULT
  var showLog: Boolean = SHOW_LOG_DEFAULT
  var showDebug: Boolean = SHOW_DEBUG_DEFAULT
  var showNetwork: Boolean = SHOW_NETWORK_DEFAULT

  /**
   * True when any toggle differs from its default, so showing debug counts as filtering, just as
   * hiding warnings does.
   */
  fun areFiltersApplied(): Boolean =
    !showNetwork || showDebug || !showLog || !showInfo || !showWarnings || !showErrors

  companion object {
    const val SHOW_ERRORS_DEFAULT = true
    const val SHOW_WARNINGS_DEFAULT = true
    const val SHOW_INFO_DEFAULT = true
    const val SHOW_LOG_DEFAULT = true
    const val SHOW_DEBUG_DEFAULT = false
    const val SHOW_NETWORK_DEFAULT = true
  }
}
