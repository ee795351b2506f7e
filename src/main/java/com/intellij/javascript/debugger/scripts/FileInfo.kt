/*
 * A leaf of the script tree: a name, a URL and the scripts shown under it. Its open members give
 * leaf defaults, such as no children and being a file, which directory nodes override.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.icons.AllIcons
import com.intellij.util.Url
import org.jetbrains.debugger.Script
import javax.swing.Icon

internal open class FileInfo(val name: String, val url: Url, val scripts: MutableList<Script> = arrayListOf()) {
  internal var _icon: Icon? = null

  /**
   * Scripts are unique by URL, so adding a second script with a URL already present does nothing.
   */
  internal fun addScript(script: Script) {
    for (existingScript in scripts) {
      if (existingScript.url == script.url) {
        return
      }
    }
    scripts.add(script)
  }

  open fun getWeight(): Int = 10

  val firstScript: Script
    get() = scripts.get(0)

  open fun hasChildren() = false

  internal open val children: List<FileInfo>
    get() = emptyList()

  open fun getSingleChild(): FileInfo? = null

  open fun isFile() = true

  /**
   * Caches the icon looked up from the URL's file type and falls back to the JavaScript icon when
   * none is found.
   */
  open fun getIcon(): Icon {
    if (_icon == null) {
      _icon = getFileType(url).getIcon()
    }
    return _icon ?: AllIcons.FileTypes.JavaScript
  }
}
