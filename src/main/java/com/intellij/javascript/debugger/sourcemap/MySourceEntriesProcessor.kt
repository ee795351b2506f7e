/*
 * Collects, for each script, the mapping entry with the smallest generated column on every
 * generated line, optionally keeping only entries whose source column span covers a requested
 * column.
 */
package com.intellij.javascript.debugger.sourcemap

import gnu.trove.TIntObjectHashMap
import org.jetbrains.debugger.sourcemap.MappingEntry

internal class MySourceEntriesProcessor(private val sourceColumn: Int) : SourceEntriesProcessor() {
  var lineToFirstMapping: LinkedHashMap<Any, TIntObjectHashMap<MappingEntry>>? = null

  override fun process(entry: MappingEntry, nextEntry: MappingEntry?): Boolean {
    // With a requested column (-1 means none), an entry is skipped unless entry.sourceColumn <=
    // sourceColumn <= nextEntry.sourceColumn; an entry with no next one is never skipped.
    if (sourceColumn != -1 && nextEntry != null && (entry.sourceColumn > sourceColumn || sourceColumn > nextEntry.sourceColumn)) {
      return true
    }

    if (this.lineToFirstMapping == null) {
      this.lineToFirstMapping = LinkedHashMap()
    }
    val lineToFirstMapping = this.lineToFirstMapping!!
    lineToFirstMapping.getOrPut(script ?: scriptUrl!!) { TIntObjectHashMap<MappingEntry>() }.let {
      val oldMapping = it.get(entry.generatedLine)
      // Keeps the leftmost entry per line: generated columns 7 then 3 on one line leave 3.
      if (oldMapping == null || oldMapping.generatedColumn > entry.generatedColumn) {
        it.put(entry.generatedLine, entry)
      }
    }
    return true
  }
}
