/*
 * Maps a debugged script's URL to a local file, and a local file to its remote URLs. Each lookup
 * is handed to the current URL mappings together with a fallback that calls the subclass hooks. A
 * file found by URL is rejected when its line count or length does not fit the script.
 * setFileMappings can swap the mappings at any time.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.locationResolving.JSFileUrlMappings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import java.io.BufferedReader
import java.io.InputStreamReader
import org.jetbrains.debugger.Script
import org.jetbrains.wip.WipScript

abstract class JSFileFinderBase : DebuggableFileFinder {
  @Volatile
  private var fileMappings = JSFileUrlMappings()

  override fun findFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script?): VirtualFile? {
    return fileMappings.findFile(url, sourceContent, script) {
      var result = doFindFile(url, project, findByName, sourceContent, script)
      // A candidate from the fallback is dropped if it fails the script checks; with no script
      // given, it is accepted as is.
      if (result != null && script != null && !isFileMatchingScript(result, script)) {
        result = null
      }
      result
    }
  }

  open fun doFindFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script?): VirtualFile? {
    return resolveFileBySourceUrl(project, url, sourceContent)
  }

  private fun isFileMatchingScript(file: VirtualFile, script: Script): Boolean {
    if (file.isDirectory) {
      return false
    }

    if (script.line == 0) {
      BufferedReader(InputStreamReader(file.inputStream, file.charset)).use { reader ->
        var c = reader.read()
        var newLineCount = 0
        var count = 0
        // Reads the whole file, counting characters and line feeds.
        while (c != -1) {
          count++
          if (c == 10) {
            newLineCount++
          }
          c = reader.read()
        }
        if (!(script.endLine >= newLineCount && script.endLine <= newLineCount + 2)) {
          LOG.debug("Incorrect file ${file.canonicalPath} found by url ${script.url}: script.endLine = ${script.endLine}, file.endLine = $newLineCount")
          return false
        }

        if (!checkByLength(script, count, file)) {
          return false
        }
      }
      return true
    }
    return true
  }

  private fun checkByLength(script: Script, fileLength: Int, file: VirtualFile): Boolean {
    // Lengths are compared only for scripts whose URL is not in the local file system.
    if (script.url.isInLocalFileSystem) {
      return true
    }

    // the script may be longer than the file by the length of a wrapper put around its source
    val possibleWrapperLengths = arrayOf(0, 64 + 2, 64 + 1, 64 + 3, 64 - 1, 160 + 62)
    val sourceParam = "\n//# sourceURL=${script.url}".length
    if (script is WipScript && !possibleWrapperLengths.contains(script.length - fileLength) &&
        (!script.hasSourceURL || (script.length - sourceParam != fileLength && script.length - sourceParam + 1 != fileLength))) {
      LOG.debug("Incorrect file ${file.canonicalPath} found by url ${script.url}: script.length = ${script.length}, file.length = ${file.length}")
      return false
    }
    return true
  }

  final override fun getRemoteUrls(file: VirtualFile) = fileMappings.findUrls(file) { doFindUrls(file) }

  abstract fun doFindUrls(file: VirtualFile): List<Url>

  /**
   * The field is volatile, so later lookups on other threads see the new mappings.
   */
  fun setFileMappings(map: JSFileUrlMappings) {
    fileMappings = map
  }
}
