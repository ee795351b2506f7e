package com.intellij.javascript.debugger.locationResolving

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.Url
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.MultiMap
import org.jetbrains.debugger.Script

/**
 * Bi-directional mapping between JS and IDEA file URLs
 *
 * Short semantics are these:
 *
 * - Every JS URL may be mapped to at most one IDEA file
 * - Every IDEA file may be mapped to zero or more JS URLs
 * - Default mapping (investigated using only the paths) may be thought of as virtual mappings
 * - Default mappings are not cached; if no cache hits are possible, they are computed fresh every time
 * - It's expensive to compute list of all URLs mapped to one file
 *   So the results are cached and expired only if VirtualFile from the mapping was modified, deleted, etc
 * - To catch such case earliest, VirtualFileManager structure modifications are also tracked.
 *   Slight performance degradation may occur if new files are added, but it will synchronize eventually
 * - Mappings with content are preferred to mappings without content,
 *   mappings with Scripts are preferred to mappings without Scripts
 */
// TODO is synchronization really needed?
class JSFileUrlMappings {
  /**
   * One mapping per URL; fileToUrlMap keeps every mapping ever saved for a file, including those
   * later dropped from here.
   */
  private val urlToFileMap: MutableMap<Url, FileUrlMapping> = ContainerUtil.newConcurrentMap()
  private val fileToUrlMap = MultiMap.createConcurrentSet<VirtualFile, FileUrlMapping>()

  fun findFile(url: Url, sourceContent: String?, script: Script?, finder: () -> VirtualFile?): VirtualFile? {
    // 1) Check urlToFileMap, return if mapping is valid and either:
    //    - has file but finder() has failed anyway
    //    - has no file, but new content and script were not provided
    // 2) Run finder()
    // 3) Save result of finder(); return the file

    urlToFileMap[url]?.let {
      // A valid mapping with a null file is returned too, so a lookup that failed is not rerun
      // until it goes stale.
      if (it.isValid(sourceContent, script)) {
        return it.file
      }
    }

    val file = finder()
    // Saved even when finder() returns null, caching the miss.
    saveMapping(url, file, sourceContent, script)
    return file
  }

  private fun saveMapping(url: Url, file: VirtualFile?, sourceContent: String?, script: Script?) {
    val mapping = FileUrlMapping(url, file, sourceContent, script)
    if (file != null) {
      // An earlier mapping of this same URL to this file leaves the reverse map; mappings of other
      // URLs to this file stay in both maps.
      fileToUrlMap.get(file).filter { it.url == url }.forEach {
        fileToUrlMap.remove(file, it)
      }
      fileToUrlMap.putValue(file, mapping)
    }
    urlToFileMap[url] = mapping
  }

  // We can't copy-paste findFile() logic here directly, because we can't be sure about range of returned URLs
  // So we can only check whether fileToUrlMap contains any urls => cache is valid. Otherwise we need to recompute.
  // If no reverse (file → url) mapping is found, we can do anything, we can just return URL from the requested file
  fun findUrls(file: VirtualFile, finder: () -> List<Url>): List<Url> {
    if (fileToUrlMap.containsKey(file)) {
      // Snapshot of the concurrent set, so concurrent saves do not affect the filtering.
      val mappings = ArrayList(fileToUrlMap[file])
      val result = mappings.filter { it.isValid() }.map { it.url }
      // If every cached mapping is stale, fall through and recompute; an empty cached result is
      // never returned.
      if (result.isNotEmpty()) {
        return result
      }
    }

    val urls = finder()
    urls.forEach {
      // Saved without content or script, so a later findFile that supplies them treats these
      // mappings as less accurate and reruns its finder.
      saveMapping(it, file, sourceContent = null, script = null)
    }
    return urls
  }

  private fun FileUrlMapping.isValid(sourceContent: String? = null, script: Script? = null): Boolean {
    // Incoming content and script parameters may only be non-null if cache was investigated for direct mapping
    // Make sure:
    // - if no content and script arrived, any mapping is valid
    // - if content or script arrive, and it's the first time requested, it doesn't depend on cached value
    // - if content or script arrive, and they were requested before, they should match
    val isNewMappingMoreAccurate =
      when {
        sourceContent != null && !this.resolvedWithContent -> true
        // Order matters: a content-backed mapping satisfies a request without content before the
        // script check is reached.
        sourceContent == null && this.resolvedWithContent -> false
        script != null && !this.resolvedWithScript -> true
        else -> false
      }

    if (isNewMappingMoreAccurate) {
      return false
    }

    return if (file != null) {
      // Incoming content and script hashes are not compared here; only the file stamp and unsaved
      // document edits decide.
      file.modificationStamp == this.fileOrFsModificationStamp
          && !FileDocumentManager.getInstance().isFileModified(file)
    }
    else {
      // A file-less mapping also needs any supplied content or script to hash to the stored value.
      val fileSystemModified = VirtualFileManager.getInstance().structureModificationCount != this.fileOrFsModificationStamp
      !(fileSystemModified || sourceContent != null && sourceContent.hashCode() != this.contentHashCode ||
        script != null && script.hashCode() != this.scriptHashCode)
    }
  }
}
