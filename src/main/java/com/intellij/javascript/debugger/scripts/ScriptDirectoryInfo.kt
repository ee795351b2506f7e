package com.intellij.javascript.debugger.scripts

import com.intellij.util.Url
import gnu.trove.THashMap
import org.jetbrains.debugger.Script
import javax.swing.Icon

/**
 * A folder of the scripts tree: the part of the URLs its scripts share ("http://localhost:63342", "app/js"), with
 * the folders and files below it by name. Folders come before files.
 */
internal open class DirectoryInfo(name: String, url: Url, icon: Icon) : FileInfo(name, url) {
  val childNameToInfo = THashMap<String, FileInfo>()

  init {
    _icon = icon
  }

  override fun isFile() = false

  /**
   * Children sort by ascending weight, so folders come before files only while file weights are
   * higher than 5.
   */
  override fun getWeight() = 5

  /**
   * Reads the map as it is, without making pending changes first, unlike children.
   */
  override fun hasChildren() = childNameToInfo.isNotEmpty()

  /**
   * The only child, which the tree shows in one node with this folder; null when there are several or none.
   */
  override fun getSingleChild(): FileInfo? {
    val children = computeAndGetChildren()
    // Several children or none give null, so only a chain of single folders is merged.
    return if (children.size == 1) children.values.first() else null
  }

  /**
   * A new sorted list each time: by weight, then by name ignoring case.
   */
  override val children: List<FileInfo>
    get() = computeAndGetChildren().values.sortedWith(compareBy<FileInfo> { it.getWeight() }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })

  /**
   * Adds the script, in the folders of its URL below this one.
   */
  open fun addChild(script: Script, url: Url) {
    addEntry(script, url, this, null)
  }

  open fun removeChild(url: Url) {
    removeEntry(url, this)
  }

  /**
   * The children by name, after the pending changes are made.
   */
  open fun computeAndGetChildren(): THashMap<String, FileInfo> = childNameToInfo
}
