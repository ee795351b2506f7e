/*
 * Resolves debugger script URLs to local files by treating the URL path as an absolute file system
 * path, and turns files back into URLs. A lookup tries the cached virtual file system first, then
 * a refreshing lookup for paths under the project base directory, and finally suffix matching
 * against module content roots.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.debugger.Script

open class LocalFileSystemFileFinder(private val useFileScheme: Boolean = false) : JSFileFinderBase() {
  override fun doFindFile(url: Url,
                          project: Project,
                          findByName: Boolean,
                          sourceContent: String?,
                          script: Script?): VirtualFile? {
    val path = url.path
    // Relative paths give null here and never reach the relative-root fallback below.
    if (!FileUtil.isAbsolutePlatformIndependent(path)) {
      return null
    }

    var file = LocalFileSystem.getInstance().findFileByPath(path)
    if (file == null) {
      val projectBasePath = project.basePath
      // The refreshing lookup runs only for paths strictly inside the project base directory.
      if (projectBasePath != null && FileUtil.isAncestor(projectBasePath, path, true)) {
        file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
      }
    }
    return file ?: findByRelativePath(path, project)
  }

  /**
   * Exactly one URL is returned, either a plain file-scheme URI or a local file URL, depending on
   * the constructor flag.
   */
  override fun doFindUrls(file: VirtualFile) = listOf(if (useFileScheme) Urls.newUri("file", file.path) else Urls.newLocalFileUrl(file.path))
}
