/*
 * Tells the IDE which project directories to exclude from indexing, based on the output settings
 * of the current webpack config. With an output path, that path joined with the directory part of
 * the output filename is excluded. Without one, a dist folder near each webpack package of version
 * 4 or later in the content roots is excluded. Module-level exclusions are always empty.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.javascript.nodejs.CompletionModuleInfo
import com.intellij.javascript.nodejs.NodeModuleSearchUtil
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootModel
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.text.SemVer

class WebPackExcludePolicy(val project: Project) : DirectoryIndexExcludePolicy {

  /**
   * Threshold compared with each found webpack package's version; packages reporting no version
   * are skipped.
   */
  val four = SemVer("4", 4, 0, 0)

  override fun getExcludeUrlsForProject(): Array<String> {
    val config = WebPackConfigManager.instance(project).config()
    val path = config.output.path
    val filename = config.output.filename
    if (path == null) {
      // no output path known: exclude the "dist" directories of webpack 4+ packages
      val modules = ArrayList<CompletionModuleInfo>()
      NodeModuleSearchUtil.findModulesByNameInContentRoots(modules, "webpack", project)
      val result = ArrayList<String>()
      for (module in modules) {
        val webpack = NodePackage(module.absolutePath!!)
        if (webpack.version != null && four <= webpack.version!!) {
          val dist = module.virtualFile?.parent?.parent?.findChild("dist")
          if (dist != null) result.add(dist.url)
        }
      }
      return result.toTypedArray()
    }

    // Takes the directory part of filename: for js/[name].js the slash is at index 2, giving js; a
    // name with no slash, or only a leading one, gives an empty part, so the output path itself is
    // excluded.
    val index = filename?.lastIndexOf('/') ?: -1
    val filepath = if (index > 0) filename!!.subSequence(0, index) else ""
    // A bracket marks a webpack template placeholder, which names no single folder, so nothing is
    // excluded.
    if (filepath.contains("[")) return arrayOf()

    val s = VfsUtil.pathToUrl("$path/$filepath")
    return arrayOf(s)
  }

  override fun getExcludeRootsForModule(rootModel: ModuleRootModel) = arrayOf<VirtualFilePointer>()
}
