package com.intellij.javascript.debugger

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.jetbrains.javascript.debugger.FileUrlMapper
import org.jetbrains.debugger.Script

/**
 * Finds the local files of the URLs of a session started on a page: files of the local file system by their paths,
 * files the built-in web server (or another mapper) serves by their URLs, and the files of other URLs by the ends of
 * their paths in the project's content roots.
 *
 * @param initialUrl the URL of the page the session was started on
 */
open class DebuggableFileFinderImpl(private val project: Project, private val initialUrl: Url?) : LocalFileSystemFileFinder() {
  override fun doFindFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script?): VirtualFile? {
    // A local URL names its file, so it needs no webpack or mapper lookup.
    if (url.isInLocalFileSystem) {
      return super.doFindFile(url, project, findByName, sourceContent, script)
    }
    // The search by the end of the path comes last, and only when findByName is set. A webpack,
    // mapped or local file wins over a project file that only has the same name.
    return resolveFileBySourceUrl(project, url, sourceContent) ?: if (findByName) super.doFindFile(url, project, findByName, sourceContent, script) else null
  }

  override fun doFindUrls(file: VirtualFile): List<Url> {
    val currentAuthority = initialUrl?.authority
    // The first mapper that gives any URL decides, and the later ones are not asked. The authority
    // is null when the session was started on no page.
    for (mapper in FileUrlMapper.EP_NAME.extensionList) {
      val urls = mapper.getUrls(file, project, currentAuthority)
      if (urls.isNotEmpty()) {
        return urls
      }
    }
    return super.doFindUrls(file)
  }
}

/**
 * The local file of a URL a script (or a source of a source map) comes from, when a mapper knows it (the files of the
 * built-in web server) or it is a path in the local file system. A "webpack:///./src/app.js" source is the file at that
 * path in the project's folder; when the source map has the source's text, the file must have that text.
 */
fun resolveFileBySourceUrl(project: Project, url: Url, sourceContent: String?): VirtualFile? {
  if (hasWebpackScheme(url)) {
    val basePath = project.basePath ?: return null
    val relativePath = StringUtil.trimStart(StringUtil.trimStart(url.path, "/"), "./")
    val file = LocalFileSystem.getInstance().findFileByPath("$basePath/$relativePath") ?: return null
    // A directory is never the source. When the map carries the source's text, a file with other
    // text is not taken.
    return if (file.isDirectory || sourceContent != null && !hasContent(file, sourceContent)) null else file
  }

  // The first mapper that knows the URL wins.
  for (mapper in FileUrlMapper.EP_NAME.extensionList) {
    mapper.getFile(url, project, null)?.let {
      return it
    }
  }

  return if (url.isInLocalFileSystem) LocalFileSystem.getInstance().findFileByPath(url.path) else null
}

private fun hasContent(file: VirtualFile, content: String): Boolean {
  val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
  // Documents hold "\n" line separators only, so the map's text is converted before comparing. A
  // file without a document never matches.
  return StringUtil.convertLineSeparators(content) == document.text
}
