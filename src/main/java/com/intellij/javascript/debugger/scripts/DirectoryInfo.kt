/*
 * Builds and prunes a tree of nodes keyed by name from script URLs. splitUrl turns a URL into
 * segments: scheme and authority go into the first, parameters are folded into the last, and a
 * trailing slash adds "(program)". addEntry walks or creates a DirectoryInfo for each segment and
 * puts a FileInfo at the leaf. removeEntry walks the same segments to delete that leaf and any
 * directories left empty, so both must split URLs through splitUrl to agree on keys.
 */
package com.intellij.javascript.debugger.scripts

import com.google.common.base.CharMatcher
import com.google.common.base.Splitter
import com.intellij.icons.AllIcons.Nodes
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PlatformIcons
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.ContainerUtilRt
import org.jetbrains.debugger.Script

/**
 * Splits on forward and back slashes and drops empty pieces, so "a//b\\c" gives a, b and c.
 */
private val PATH_SPLITTER = Splitter.on(CharMatcher.anyOf("/\\")).omitEmptyStrings()

private val LOG = Logger.getInstance(DirectoryInfo::class.java)

internal fun addEntry(script: Script, url: Url, parentInfo: DirectoryInfo, file: VirtualFile?) {
  var info = parentInfo
  // Directories created below a library-iconed node get the library folder icon, and all others
  // get the plain folder icon.
  val defaultIcon = if (info.getIcon() == PlatformIcons.LIBRARY_ICON || info.getIcon() == Nodes.PpLibFolder) Nodes.PpLibFolder else PlatformIcons.FOLDER_ICON
  val path = url.splitUrl()
  if (path.isEmpty()) {
    return
  }

  // urlBuilder joins the segments seen so far with '/', and that string becomes the URL of each
  // directory created on the way down.
  var prependSlash = false
  val urlBuilder = StringBuilder()
  var i = 0
  while (true) {
    var name = path.get(i)
    if (prependSlash) {
      urlBuilder.append('/')
    }
    else {
      prependSlash = true
    }

    if (path.size - 1 == i) {
      // line and column are appended to the name only if the script starts inside this url
      if (script.line > 0 && script.url == url) {
        name = name + ':' + (script.line + 1).toString() + ':' + (script.column + 1).toString()
      }

      var fileInfo = info.childNameToInfo.get(name)
      if (fileInfo == null) {
        // A new leaf starts with this script alone. Its icon comes from the file's type when a
        // file is known, and otherwise FileInfo.getIcon computes it later.
        fileInfo = FileInfo(name, url, SmartList(script))
        if (file != null) {
          fileInfo._icon = file.fileType.icon
        }
        info.childNameToInfo.put(name, fileInfo)
      }
      else {
        // A name clash between different URLs, compared without parameters, is logged, but the
        // script is still merged below.
        if (fileInfo.url.trimParameters() != url.trimParameters()) {
          LOG.error("fileInfo.url: ${fileInfo.url}, url: $url")
        }

        if (fileInfo is DirectoryInfo) {
          // move About:Blank from About to About:Blank
          fileInfo.childNameToInfo.put(fileInfo.name, FileInfo(fileInfo.name, fileInfo.url, SmartList(script)))
        }
        else {
          // FileInfo can be added to several DirectoryInfos, so, we cannot use file: script.url are the same
          fileInfo.addScript(script)
        }
      }
      break
    }
    else {
      urlBuilder.append(name)
    }

    val childInfo = info.childNameToInfo.get(name)
    var child = childInfo as? DirectoryInfo
    // if a plain FileInfo occupies the name, replace it with a directory that keeps the file inside
    if (child == null) {
      val directoryUrl = Urls.newFromIdea(urlBuilder)
      child = DirectoryInfo(name, directoryUrl, defaultIcon)

      if (childInfo != null) {
        // The displaced file node is kept under the same name inside the new directory.
        child.childNameToInfo.put(name, childInfo)
      }
      info.childNameToInfo.put(name, child)
    }
    info = child

    i++
  }
}

private fun Url.splitUrl(): List<String> {
  val path = getPath()
  var parts: MutableList<String>
  if (path == "/") {
    parts = ArrayList()
    parts.add("${scheme!!}://$authority")
  }
  else {
    val split = PATH_SPLITTER.split(path)
    if (authority == null) {
      parts = ContainerUtilRt.newArrayList(split)
      if (parts.isEmpty()) {
        LOG.warn("url: ${toExternalForm()}, path: $path")
      }

      if (scheme != null) {
        // prepend scheme to first part
        parts[0] = "${scheme!!}:${parts.get(0)}"
      }
      else if (isInLocalFileSystem && StringUtil.startsWithChar(path, '/')) {
        // Absolute local paths keep their leading slash, so "/usr/x.js" gives "/usr" and "x.js".
        parts[0] = "/" + parts.get(0)
      }
    }
    else {
      parts = ArrayList<String>()
      parts.add("${scheme!!}://$authority")
      ContainerUtil.addAll(parts, split)
    }
  }

  if (path.endsWith('/') && parameters == null) {
    parts.add("(program)")
  }

  // Parameters stay off .js and .dart names. When the authority is the only segment, they form a
  // segment of their own, and otherwise they are appended to the last one.
  if (parameters != null && !path.endsWith(".js") && !path.endsWith(".dart")) {
    val lastIndex = parts.size - 1
    if (lastIndex == 0 && authority != null) {
      parts.add(parameters!!)
    }
    else {
      parts[lastIndex] = parts.get(lastIndex) + parameters!!
    }
  }
  return parts
}

internal fun removeEntry(url: Url, directoryInfo: DirectoryInfo) {
  var info: DirectoryInfo? = directoryInfo
  val path = url.splitUrl()
  var i = 0
  // Collects every directory passed on the way down, in order, for the cleanup below.
  val parents = SmartList<DirectoryInfo>()
  while (true) {
    val name = path[i++]

    if (path.size == i) {
      info?.childNameToInfo?.remove(name)

      // drop parent directories that became empty
      for (index in parents.size - 1 downTo 1) {
        // Goes from the deepest directory upward, so a removal that empties a directory is seen
        // when its parent is checked next. The directory at index 0 has no entry above it in the
        // list and is not removed here.
        val parent = parents.get(index)
        if (!parent.hasChildren()) {
          parents.get(index - 1).childNameToInfo.remove(parent.name)
        }
      }
      return
    }

    // A missing segment, or one that is a file rather than a directory, ends the walk with nothing
    // removed.
    info = info?.childNameToInfo?.get(name) as? DirectoryInfo
    if (info == null) {
      return
    }
    parents.add(info)
  }
}
