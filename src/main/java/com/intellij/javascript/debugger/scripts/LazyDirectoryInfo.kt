/*
 * Holds a directory's scripts back until its children are requested. Added scripts wait in a map
 * keyed by URL, and computeAndGetChildren moves them into the tree in one pass. Scripts whose
 * local file belongs to a known JavaScript library go under a shared node named after that
 * library. Every read or write of the pending map is synchronized on the map itself.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.icons.AllIcons
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.lang.javascript.library.JSLibraryManager
import com.intellij.util.Url
import com.intellij.util.Urls
import gnu.trove.THashMap
import org.jetbrains.debugger.Script
import javax.swing.Icon

internal class LazyDirectoryInfo(name: String, url: Url, icon: Icon, private val debugProcess: JavaScriptDebugProcess<*>, private val weight: Int) : DirectoryInfo(name, url, icon) {
  private val pendingScripts = THashMap<Url, Script>()

  override fun hasChildren(): Boolean {
    if (super.hasChildren()) {
      return true
    }

    synchronized(pendingScripts) {
      return !pendingScripts.isEmpty()
    }
  }

  /**
   * Always null, so this directory is never merged into a collapsed chain name.
   */
  override fun getSingleChild(): FileInfo? = null

  override fun addChild(script: Script, url: Url) {
    synchronized(pendingScripts) {
      pendingScripts.put(url, script)
    }
  }

  override fun removeChild(url: Url) {
    synchronized(pendingScripts) {
      // A script that is still pending is just dropped, and only one already placed reaches the
      // parent's removal.
      pendingScripts.remove(url)?.let {
        return
      }
    }

    super.removeChild(url)
  }

  override fun computeAndGetChildren(): THashMap<String, FileInfo> {
    synchronized(pendingScripts) {
      if (pendingScripts.isEmpty()) {
        return childNameToInfo
      }

      val session = debugProcess.session
      val jsLibraryManager = JSLibraryManager.getInstance(session.project)
      pendingScripts.forEachEntry { url, script ->
        val file = if ("vm" == url.scheme) null else debugProcess.findFile(url)
        var parent: DirectoryInfo? = this
        if (file != null) {
          val library = jsLibraryManager.findLibrary(file)
          if (library != null) {
            val libraryName = library.name
            // scripts from a known library are grouped under a node for that library
            parent = childNameToInfo.get(libraryName) as? DirectoryInfo
            if (parent == null) {
              parent = DirectoryInfo(libraryName, Urls.newUri("specialNode", libraryName), AllIcons.Nodes.PpLibFolder)
              childNameToInfo.put(libraryName, parent)
            }
          }
        }
        addEntry(script, url, parent!!, file)
        // Returning true keeps the Trove iteration going, so every pending entry is placed.
        true
      }
      pendingScripts.clear()
    }

    return childNameToInfo
  }

  override fun getWeight() = weight
}
