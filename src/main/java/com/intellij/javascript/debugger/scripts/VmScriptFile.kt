package com.intellij.javascript.debugger.scripts

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.PathUtilRt
import com.intellij.util.Url
import com.intellij.util.containers.ContainerUtil
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm

/**
 * A file of a script that has no local file: the text the VM runs, or the text of a source of the script's source map
 * that the map embeds. It is read-only and named after the last part of the URL.
 *
 * @param sourceIndex the index of the source in the script's source map, -1 for the script itself
 */
class VmScriptFile(val url: Url, val script: Script, content: CharSequence, val sourceIndex: Int = -1)
  : LightVirtualFile(getFileName(url), getFileType(url), content) {
  /**
   * Edits are refused, as the text is what the VM or the source map gives.
   */
  override fun isWritable() = false
}

/**
 * The files made for scripts so far, by script and URL: a script (or a source of it) opened again gets the file that
 * is open already.
 */
private val scriptFiles = ContainerUtil.createConcurrentWeakMap<Script, MutableMap<Url, VmScriptFile>>()

/**
 * The file of the text the VM runs for the script; an empty one when the text isn't known.
 */
fun createVmFile(script: Script, source: CharSequence?): VirtualFile {
  // A script whose text isn't known gets an empty file; index -1 stands for the script itself.
  return createVmFile(script.url, script, source ?: "", -1)
}

/**
 * The file of a source of the script's source map, with the text the map embeds.
 */
fun createVmFile(url: Url, script: Script, sourceContent: CharSequence, sourceIndex: Int): VirtualFile {
  // Weak keys and weak values: a script's entry goes with the script, and a file no one holds any
  // more is made again.
  val files = scriptFiles.computeIfAbsent(script) { ContainerUtil.createConcurrentWeakValueMap() }
  val existing = files.get(url)
  // A file of the same URL is reused only while its text is unchanged; otherwise a new file
  // replaces it.
  if (existing != null && existing.content.toString() == sourceContent.toString()) {
    return existing
  }
  val file = VmScriptFile(url, script, sourceContent, sourceIndex)
  files.put(url, file)
  return file
}

/**
 * The file made earlier for the URL of the script, null when there is none.
 */
fun findRemoteFile(script: Script, url: Url): VirtualFile? = scriptFiles.get(script)?.get(url)

/**
 * The file of the text the VM runs for the script (the generated code of a source-mapped script), as the VM gives it.
 */
fun Script.getResolvedFile(vm: Vm): Promise<VirtualFile> {
  val script = this
  // A file made before is returned without asking the VM again.
  findRemoteFile(script, script.url)?.let {
    return resolvedPromise(it)
  }
  return vm.scriptManager.getSource(script).then { createVmFile(script, it) }
}

/**
 * The type of the file the URL names, by its extension.
 */
fun getFileType(url: Url): FileType = FileTypeManager.getInstance().getFileTypeByFileName(getFileName(url))

private fun getFileName(url: Url): String {
  val name = PathUtilRt.getFileName(url.path)
  return if (name.isEmpty()) url.authority ?: url.toExternalForm() else name
}
