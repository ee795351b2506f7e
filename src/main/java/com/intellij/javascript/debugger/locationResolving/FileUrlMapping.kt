/*
 * Records one resolution of a URL to a virtual file, or to no file, together with the state it was
 * made under. It keeps the file's modification stamp, or the file system structure count when
 * there is no file, plus whether content or a script was supplied and their hash codes, though not
 * the content or script itself. equals and hashCode cover every one of these values.
 */
package com.intellij.javascript.debugger.locationResolving

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.Url
import org.jetbrains.debugger.Script

internal class FileUrlMapping(val url: Url, val file: VirtualFile?, sourceContent: String?, script: Script?) {
  /**
   * With no file this holds the VFS structure modification count instead, so whether file is null
   * decides which of the two numbers is stored here.
   */
  val fileOrFsModificationStamp = file?.modificationStamp ?: VirtualFileManager.getInstance().structureModificationCount

  val resolvedWithContent = sourceContent != null
  /**
   * A missing content also gives 0, so resolvedWithContent is what tells "no content" apart from
   * content whose hash is 0.
   */
  val contentHashCode = sourceContent?.hashCode() ?: 0

  val resolvedWithScript = script != null
  val scriptHashCode = script?.hashCode() ?: 0

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FileUrlMapping

    if (url != other.url) return false
    if (file != other.file) return false
    if (fileOrFsModificationStamp != other.fileOrFsModificationStamp) return false
    if (resolvedWithContent != other.resolvedWithContent) return false
    if (contentHashCode != other.contentHashCode) return false
    if (resolvedWithScript != other.resolvedWithScript) return false
    if (scriptHashCode != other.scriptHashCode) return false

    return true
  }

  override fun hashCode(): Int {
    var result = url.hashCode()
    result = 31 * result + (file?.hashCode() ?: 0)
    result = 31 * result + fileOrFsModificationStamp.hashCode()
    result = 31 * result + resolvedWithContent.hashCode()
    result = 31 * result + contentHashCode
    result = 31 * result + resolvedWithScript.hashCode()
    result = 31 * result + scriptHashCode
    return result
  }
}
