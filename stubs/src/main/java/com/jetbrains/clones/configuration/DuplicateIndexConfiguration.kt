// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.clones.configuration

/**
 * How a language's code is indexed for duplicates: the size of the window of hashed tokens, and whether it is indexed.
 */
interface DuplicateIndexConfiguration {
  var windowSize: Int

  fun isEnabled(): Boolean

  fun setEnabled(enabled: Boolean)
}
