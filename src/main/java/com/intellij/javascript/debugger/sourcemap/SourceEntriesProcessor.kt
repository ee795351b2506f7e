package com.intellij.javascript.debugger.sourcemap

import com.intellij.util.Url
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.MappingEntry

/**
 * Gets the mappings into a place of a source, script by script: the script (or, before the VM has loaded it, the URL
 * of the script) whose source map the mappings are of is set before its mappings are processed.
 */
internal abstract class SourceEntriesProcessor {
  /**
   * Both start null; before a script's mappings, the script is set, or only its URL while the VM
   * hasn't loaded it.
   */
  var script: Script? = null
  var scriptUrl: Url? = null

  /**
   * @param nextEntry the mapping that follows in the source, null for the last one
   * @return false to stop
   */
  abstract fun process(entry: MappingEntry, nextEntry: MappingEntry?): Boolean
}
