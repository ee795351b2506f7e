package com.intellij.javascript.debugger.coverage

import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageSuitesBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Uses the content root of the first coverage entry that resolves to a valid project file; suites
 * without data are skipped, and null means nothing matched.
 */
internal fun findRootDir(project: Project, suitesBundle: CoverageSuitesBundle): VirtualFile? {
  val coverageDataManager = CoverageDataManager.getInstance(project)
  // Find any file (at least one) which is inside the Project and use its
  // root content directory as the base directory to display coverage results.
  for (suite in suitesBundle.suites) {
    val coverageData = suite.getCoverageData(coverageDataManager) ?: continue

    for (className in coverageData.classes.keys) {
      // Keys are used as file system paths; non-string keys are skipped.
      if (className !is String) continue

      // No refresh, so only files the VFS already knows can match.
      val file = VfsUtil.findFileByIoFile(File(className), false)
      if (file == null || !file.isValid) {
        continue
      }

      val projectFileIndex = ProjectFileIndex.getInstance(project)
      val contentRoot = projectFileIndex.getContentRootForFile(file)
      if (contentRoot != null && contentRoot.isDirectory && contentRoot.isValid) {
        return contentRoot
      }
    }
  }

  return null
}
