/*
 * Reads LCOV reports into ProjectData for the coverage engine and resolves relative paths against
 * the working directory, or "." if none was set. Each file's line hits become a LineData array
 * indexed by line number. When the working directory's canonical path differs from its absolute
 * path, as through a symbolic link, entries under the canonical location are also stored under the
 * working-directory path. That way, lookups by either form find the same lines. Any failure while
 * reading is logged, and the load returns null.
 */
package com.intellij.javascript.debugger.coverage

import com.intellij.coverage.CoverageEngine
import com.intellij.coverage.CoverageRunner
import com.intellij.coverage.CoverageSuite
import com.intellij.javascript.testFramework.coverage.CoverageSerializationUtils
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.rt.coverage.data.LineData
import com.intellij.rt.coverage.data.ProjectData
import java.io.File
import java.io.IOException

class WipCoverageRunner : CoverageRunner() {
  private val LOG = Logger.getInstance(WipCoverageRunner::class.java)

  private var myWorkingDirectory: String? = null

  /**
   * Must be set before loadCoverageData, because getBaseDir reads it on each load.
   */
  fun setWorkingDirectory(workingDirectory: String?) {
    myWorkingDirectory = workingDirectory
  }

  override fun loadCoverageData(sessionDataFile: File, baseCoverageSuite: CoverageSuite?): ProjectData? {
    val basePathDir = getBaseDir()

    return try {
      // Any exception, not only I/O errors, becomes a logged warning and a null result.
      readProjectData(sessionDataFile, basePathDir)
    }
    catch (e: Exception) {
      LOG.warn("Can't read coverage data", e)
      null
    }
  }

  private fun getBaseDir(): File {
    val basePath = myWorkingDirectory ?: "."
    return File(basePath)
  }

  private fun readProjectData(dataFile: File, basePath: File): ProjectData {
    val projectData = ProjectData()

    val report = CoverageSerializationUtils.readLCOV(basePath, dataFile)

    // Computed once per report; it is null when the path is not redirected or cannot be resolved.
    val targetBaseDir = dereferenceBasePath(basePath)
    for ((filePath, lineHitsList) in report.info) {
      val classData = projectData.getOrCreateClassData(filePath)

      var max = 0
      if (lineHitsList.size > 0) {
        val lastLineHits = lineHitsList[lineHitsList.size - 1]
        max = lastLineHits.lineNumber
      }

      val lines = arrayOfNulls<LineData>(max + 1)
      for (lineHits in lineHitsList) {
        val lineData = LineData(lineHits.lineNumber, null)
        lineData.hits = lineHits.hits

        lines[lineHits.lineNumber] = lineData
      }

      classData.lines = lines

      // try to dereference path to real fs path
      if (targetBaseDir == null) {
        continue
      }

      if (filePath.startsWith(targetBaseDir)) {
        val fileInsideBasePath = File(basePath, filePath.substring(targetBaseDir.length))
        val classDataInsideBasePath = projectData.getOrCreateClassData(fileInsideBasePath.absolutePath)
        classDataInsideBasePath.lines = lines
      }
    }

    return projectData
  }

  // we try to dereference working directory to point to 'real' file structure
  private fun dereferenceBasePath(file: File): String? {
    val path = FileUtil.toSystemIndependentName(file.absolutePath)

    try {
      val canonicalFile = file.canonicalFile
      val canonicalPath = FileUtil.toSystemIndependentName(canonicalFile.absolutePath)
      if (canonicalPath != path) {
        // The trailing slash keeps the prefix match on a directory boundary, so "/data/proj/" does
        // not match "/data/project2/a.js".
        return StringUtil.trimEnd(canonicalPath, '/') + '/'
      }
    } catch (e: IOException) {
      LOG.warn("Failed to dereference $path", e)
    }

    return null
  }

  override fun getPresentableName(): String {
    return "WipPresentableName"
  }

  override fun getId(): String {
    return "WipCoverageRunner"
  }

  override fun getDataFileExtension(): String {
    return "dat"
  }

  /**
   * Coverage data from this runner is offered only to WipCoverageEngine.
   */
  override fun acceptsCoverageEngine(engine: CoverageEngine): Boolean {
    // <code>WipCoverageRunner</code> is used in conjunction with <code>WipCoverageEngine</code>
    return engine is WipCoverageEngine
  }
}
