package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.debugger.Script
import org.jetbrains.io.LocalFileFinder

/**
 * Finds the local files of the scripts of a remote page by the mappings of remote URLs to local files or folders
 * ("http://server/app" to "/home/me/app/src" maps "http://server/app/main.js" to "/home/me/app/src/main.js"); the
 * URLs no mapping covers are left to the parent finder.
 *
 * @param mappings the remote URLs (without a trailing slash) and their local files
 */
class RemoteDebuggingFileFinder(private val mappings: Map<String, VirtualFile>, private val parent: DebuggableFileFinder) : DebuggableFileFinder {
  override fun findFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script?): VirtualFile? {
    val urlString = url.trimParameters().toDecodedForm()
    var result: VirtualFile? = null
    var resultPrefixLength = -1
    // the longest remote URL the URL starts with wins
    for ((remoteUrl, localFile) in mappings) {
      // A mapping no longer than the best match can't win. With equal lengths, the first mapping
      // in iteration order keeps the result.
      if (remoteUrl.length <= resultPrefixLength) {
        continue
      }
      val file = if (urlString == remoteUrl) {
        localFile
      }
      else if (urlString.startsWith(remoteUrl) && urlString[remoteUrl.length] == '/') {
        // If the folder lacks the file, the mapping doesn't count, so a shorter mapping may still
        // find it.
        localFile.findFileByRelativePath(urlString.substring(remoteUrl.length + 1))
      }
      else {
        null
      }
      if (file != null) {
        result = file
        resultPrefixLength = remoteUrl.length
      }
    }
    return result ?: parent.findFile(url, project, findByName, sourceContent, script)
  }

  override fun canSetRemoteUrl(file: VirtualFile, project: Project): Boolean = true

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    val result = ArrayList<Url>()
    for ((remoteUrl, localFile) in mappings) {
      if (localFile == file) {
        result.add(Urls.newFromIdea(remoteUrl))
      }
      else if (VfsUtilCore.isAncestor(localFile, file, true)) {
        // The file itself is handled above because the ancestor check is strict.
        val relativePath = VfsUtilCore.getRelativePath(file, localFile, '/') ?: continue
        result.add(Urls.newFromIdea("$remoteUrl/$relativePath"))
      }
    }
    // Every covering mapping contributes a URL. The parent is asked only when none covers the
    // file.
    return if (result.isEmpty()) parent.getRemoteUrls(file) else result
  }
}

/**
 * The remote URLs of the mappings (without a trailing slash) and their local files; mappings whose local file is
 * missing are left out.
 */
fun List<RemoteUrlMappingBean>.createUrlToLocalMap(): Map<String, VirtualFile> {
  val result = LinkedHashMap<String, VirtualFile>()
  for (mapping in this) {
    // One trailing slash is cut, so the slash check in findFile and the "/" joining in
    // getRemoteUrls don't give a double slash. A URL that is empty afterwards is skipped.
    val remoteUrl = StringUtil.trimEnd(mapping.remoteUrl, "/")
    val file = LocalFileFinder.findFile(mapping.localFilePath)
    if (remoteUrl.isNotEmpty() && file != null) {
      // A repeated URL replaces the earlier file but keeps its first position in the iteration
      // order.
      result.put(remoteUrl, file)
    }
  }
  return result
}
