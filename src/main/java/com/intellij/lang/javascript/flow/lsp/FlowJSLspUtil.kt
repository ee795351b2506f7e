package com.intellij.lang.javascript.flow.lsp

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Position

/**
 * Milliseconds an edit of an open Flow file waits before the unsaved Flow files are saved, so a
 * run of keystrokes ends in one save (and one recheck by the server).
 */
const val SAVE_DELAY = 500

/**
 * The URI the language server knows a local file by: "file://" and the file's path, with a slash
 * before a drive letter ("file:///C:/...").
 */
fun toURI(file: VirtualFile): String {
  val path = file.path
  return if (path.startsWith("/")) "file://$path" else "file:///$path"
}

/**
 * The path of the local file a URI of the server names; the reverse of [toURI].
 */
fun toPath(uri: String): String {
  val path = VfsUtil.urlToPath(uri)
  // "/C:/..." is a path with a drive letter
  return if (path.length > 2 && path[0] == '/' && path[2] == ':') path.substring(1) else path
}

/**
 * The zero-based line and character of an offset in the document.
 */
fun getPositionByOffset(document: Document, offset: Int): Position {
  val line = document.getLineNumber(offset)
  // The character is the distance from the line start in document characters: offset 10 on a line
  // starting at 7 gives 3.
  return Position(line, offset - document.getLineStartOffset(line))
}
