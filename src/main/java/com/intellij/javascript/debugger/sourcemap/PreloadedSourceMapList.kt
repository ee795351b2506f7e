/*
 * Holds source maps preloaded for a debug session and looks them up by source map URL, by script
 * URL or by generated file on disk. Every public method is synchronized on the instance, so add
 * and the lookups can run on different threads. URLs are stored and looked up only after a query
 * made solely of hex digits is dropped, so a cache-busting hash does not prevent a match.
 */
package com.intellij.javascript.debugger.sourcemap

import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.containers.BidirectionalMap
import gnu.trove.THashMap
import gnu.trove.TObjectObjectProcedure
import java.nio.file.Path
import org.jetbrains.debugger.sourcemap.SourceMap

class PreloadedSourceMapList {
  private val scriptUrlToSourceMap = THashMap<Url, SourceMap>()
  private val generatedFileToSourceMap = THashMap<Path, SourceMap>()
  private val sourceMapUrlToSourceMap = BidirectionalMap<Url, SourceMap>()

  /**
   * Filled only when add receives a relativePath, keyed by the script URL without its hash.
   */
  val scriptUrlToRelativePath = THashMap<Url, String>()

  /**
   * A later add for the same map URL, script URL or file replaces the map stored earlier under
   * that key.
   */
  @Synchronized fun add(mapUrl: Url, map: SourceMap, scriptUrl: Url, relativePath: String? = null, generatedFile: Path? = null) {
    val mapUrlWithoutHash = mapUrl.removeHash()
    val scriptUrlWithoutHash = scriptUrl.removeHash()
    sourceMapUrlToSourceMap.put(mapUrlWithoutHash, map)
    scriptUrlToSourceMap.put(scriptUrlWithoutHash, map)
    if (relativePath != null) {
      scriptUrlToRelativePath.put(scriptUrlWithoutHash, relativePath)
    }
    if (generatedFile != null) {
      generatedFileToSourceMap.put(generatedFile, map)
    }
  }

  @Synchronized fun get(url: Url) = sourceMapUrlToSourceMap.get(url.removeHash())

  @Synchronized fun getByScript(scriptUrl: Url) = scriptUrlToSourceMap.get(scriptUrl.removeHash())

  /**
   * Matches only files registered through add's generatedFile, compared by their local I/O path.
   */
  @Synchronized fun getBySourceFile(file: VirtualFile) = generatedFileToSourceMap.get(VfsUtilCore.virtualToIoFile(file).toPath())

  @Synchronized fun containsMap(map: SourceMap) = sourceMapUrlToSourceMap.containsValue(map)

  @Synchronized fun containsScript(scriptUrl: Url) = scriptUrlToSourceMap.containsKey(scriptUrl.removeHash())

  @Synchronized fun process(procedure: TObjectObjectProcedure<Url, SourceMap>) {
    scriptUrlToSourceMap.forEachEntry(procedure)
  }

  @Synchronized fun getAllMaps() = scriptUrlToSourceMap.values

  // drops a query that consists only of a hex hash (e.g. "?0123abcd")
  private fun Url.removeHash(): Url {
    val parameters = parameters
    // Requires '?' plus at least eight hex digits: "?0123abcd" is trimmed, while "?abc" or "?v=1"
    // stays as it is.
    return if (parameters != null && parameters.length > 8 && parameters[0] == '?' && parameters.substring(1).all { StringUtil.isHexDigit(it) }) {
      trimParameters()
    }
    else {
      this
    }
  }
}
