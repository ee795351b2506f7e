/*
 * Builds the coverage summaries shown for project directories and files, and skips collecting
 * coverage inside library directories. A directory reads like "3 files: 75% lines covered". While
 * sub-coverage is active, it reads "covered" or nothing at all.
 */
package com.intellij.javascript.debugger.coverage

import com.intellij.coverage.BaseCoverageAnnotator.DirCoverageInfo
import com.intellij.coverage.BaseCoverageAnnotator.FileCoverageInfo
import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.coverage.SimpleCoverageAnnotator
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

class WipCoverageAnnotator(project: Project) : SimpleCoverageAnnotator(project) {
  override fun shouldCollectCoverageInsideLibraryDirs(): Boolean = false

  override fun getDirCoverageInformationString(directory: PsiDirectory, currentSuite: CoverageSuitesBundle,
                                               manager: CoverageDataManager): String? {
    val coverageInfo = getDirCoverageInfo(directory, currentSuite) ?: return null
    // Under sub-coverage only the presence of any covered line matters, not counts or percentages.
    if (manager.isSubCoverageActive) {
      return if (coverageInfo.coveredLineCount > 0) "covered" else null
    }

    val filesCoverageInfo = getFilesCoverageInformationString(coverageInfo)
    // A directory with no files gets no text at all, even if line information exists.
    if (filesCoverageInfo != null) {
      val builder = StringBuilder()
      builder.append(filesCoverageInfo)

      val linesCoverageInfo = getLinesCoverageInformationString(coverageInfo)
      if (linesCoverageInfo != null) {
        builder.append(": ").append(linesCoverageInfo)
      }

      return builder.toString()
    }
    else {
      return null
    }
  }

  /**
   * Zero total lines gives null instead of a percentage over nothing, and zero covered lines reads
   * "not covered" instead of "0% lines covered".
   */
  override fun getLinesCoverageInformationString(info: FileCoverageInfo): String? = if (info.totalLineCount == 0) {
    null
  }
  else {
    if (info.coveredLineCount == 0)
      "not covered"
    else
      "${SimpleCoverageAnnotator.calcCoveragePercentage(info)}% lines covered"
  }

  /**
   * Exactly one file reads "1 file", two or more read "2 files", and zero gives null.
   */
  override fun getFilesCoverageInformationString(info: DirCoverageInfo): String? =
    if (info.totalFilesCount != 0) "${info.totalFilesCount} ${if (info.totalFilesCount == 1) "file" else "files"}" else null

  companion object {
    fun getInstance(project: Project): WipCoverageAnnotator {
      return ServiceManager.getService(project, WipCoverageAnnotator::class.java)
    }
  }
}
