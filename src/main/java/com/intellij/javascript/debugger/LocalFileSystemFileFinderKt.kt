/*
 * Finds a file in the project by matching ever shorter suffixes of a path against the content
 * roots of every module. Roots of modules with web features are searched before all other roots.
 */
@file:JvmName("LocalFileSystemFileFinderKt")

package com.intellij.javascript.debugger

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeWithWebFeatures
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SmartList

fun findByRelativePath(path: String, project: Project): VirtualFile? {
  val contentRoots = SmartList<VirtualFile>()
  val webContentRoots = SmartList<VirtualFile>()

  val modules = ModuleManager.getInstance(project)
  // Each module's roots go into exactly one of the two lists, keeping module order.
  for (module in modules.modules) {
    (if (ModuleTypeWithWebFeatures.isAvailable(module)) webContentRoots else contentRoots).addAll(ModuleRootManager.getInstance(module).contentRoots)
  }

  // try ever shorter path suffixes, looking in web module roots before the other content roots
  var searchIndex = path.indexOf('/', 0)
  // For "/a/b/c.js" the tried suffixes are "a/b/c.js", "b/c.js", then "c.js". A path with no slash
  // yields null at once.
  while (searchIndex != -1) {
    val relativePath = path.substring(searchIndex + 1, path.length)
    val file = webContentRoots.firstNotNullOfOrNull { it.findFileByRelativePath(relativePath) }
               ?: contentRoots.firstNotNullOfOrNull { it.findFileByRelativePath(relativePath) }

    if (file != null) {
      return file
    }
    // Searching from two past the last slash means a slash right after it, as in "a//b", is not
    // used as a split point.
    searchIndex = path.indexOf('/', searchIndex + 2)
  }
  return null
}
