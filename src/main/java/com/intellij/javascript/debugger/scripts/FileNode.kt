/*
 * Builds the debugger's script tree nodes, one per FileInfo, labelling each with its name and, for
 * a file, the script URLs behind it in gray. Child nodes come from the FileInfo's children, and
 * chains of directories that each hold a single directory child become one node whose name joins
 * them with slashes. Double-click or Enter on a file node opens its source. It tries the debug
 * process's finder first, then loads the script source from the VM, and finally falls back to a
 * remote file or content taken from a source map.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.SimpleTextAttributes.GRAY_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES
import com.intellij.ui.treeStructure.CachingSimpleNode
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTree
import org.jetbrains.concurrency.Promises
import java.awt.event.InputEvent

internal open class FileNode(private val _name: String, val fileInfo: FileInfo, protected val debugProcess: JavaScriptDebugProcess<*>, parent: NodeDescriptor<Any>?) : CachingSimpleNode(debugProcess.session.project, parent) {
  override fun update(presentation: PresentationData) {
    presentation.addText(_name, REGULAR_ATTRIBUTES)
    if (fileInfo.isFile()) {
      val scripts = fileInfo.scripts
      // The URL list appears only when several scripts map to this file, or when the single
      // script's URL is a different object from the file's URL. This is an identity check, not
      // equality, and it reads scripts[0], so a file is expected to have at least one script.
      if (scripts.size > 1 || scripts[0].url !== fileInfo.url) {
        presentation.addText(" (", GRAY_ATTRIBUTES)
        for (script in scripts) {
          presentation.addText(StringUtil.trimMiddle(script.url.toDecodedForm(), 60), GRAY_ATTRIBUTES)
          presentation.addText(if (script === scripts.last()) ")" else ", ", GRAY_ATTRIBUTES)
        }
      }
    }

    presentation.setIcon(fileInfo.getIcon())
  }

  override fun isAlwaysLeaf() = fileInfo.isFile()

  override fun getWeight() = fileInfo.getWeight()

  /**
   * Node equality rests only on the file URL, so a rebuilt node for the same URL counts as the
   * same node.
   */
  override fun getEqualityObjects() = arrayOf<Any>(fileInfo.url)

  override fun buildChildren(): Array<SimpleNode> {
    val children = fileInfo.children
    return if (children.isEmpty()) {
      SimpleNode.NO_CHILDREN
    } else {
      Array(children.size) {
        var child = children[it]
        val nameBuilder = StringBuilder().append(child.name)
        // collapse chains of single-child directories into one node
        while (true) {
          val singleChild = child.getSingleChild()
          // The let returns false to keep looping after stepping into a single directory child,
          // and true when that child is a file. A null single child yields true through the elvis
          // operator. For example, if a holds only b and b holds only c, and c has several
          // entries, the node is named "a/b/c" and shows c's children.
          if (singleChild?.let {
            if (!it.isFile()) {
              nameBuilder.append('/').append(it.name)
              child = it
              false
            } else {
              true
            }
          } ?: true) break
        }

        val r = FileNode(nameBuilder.toString(), child, debugProcess, this)
        nameBuilder.setLength(0)
        r
      }
    }
  }

  override fun handleDoubleClickOrEnter(tree: SimpleTree, inputEvent: InputEvent) {
    if (fileInfo.isFile()) {
      navigateToSource()
    }
  }

  fun navigateToSource() {
    val script = fileInfo.firstScript
    val url = fileInfo.url

    val project = debugProcess.session.project
    var navigatable = debugProcess.finder.findNavigatable(url, project)
    if (navigatable == null) {
      val vm = debugProcess.vm
      // The VM path is taken only when the file's URL is the script's own URL and a VM is
      // connected. The editor opens on the UI thread through invokeLater, using the found local
      // file on success and a VM-backed file on failure.
      if (url == script.url && vm != null) {
        debugProcess.getScriptSource(script)
          .thenAsync { debugProcess.findFile(script)?.let { Promises.resolvedPromise(it) } ?: Promises.rejectedPromise<VirtualFile>() }
          .onSuccess { ApplicationManager.getApplication().invokeLater { OpenFileDescriptor(project, it).navigateInEditor(project, true) } }
          .onError { ApplicationManager.getApplication().invokeLater { OpenFileDescriptor(project, createVmFile(script, null)).navigateInEditor(project, true) } }
        return
      }

      // Otherwise a remote file is tried. Failing that, for a URL that differs from the script
      // URL, the source map's embedded content for that source index is wrapped as a VM file, and
      // null content leaves nothing to open.
      val file: Any? = findRemoteFile(script, url) ?: run {
        if (url === script.url) {
          null
        }
        else {
          script.sourceMap?.let {
            val sourceIndex = it.sourceResolver.getSourceIndex(url)
            val sourceContent = it.sourceResolver.getSourceContent(sourceIndex)
            if (sourceContent != null) {
              createVmFile(url, script, sourceContent, sourceIndex)
            }
            else {
              null
            }
          }
        }
      }
      navigatable = if (file == null) null else OpenFileDescriptor(project, file as VirtualFile)
    }

    // A null navigatable does nothing.
    if (navigatable is OpenFileDescriptor) {
      navigatable.navigateInEditor(project, true)
    }
    else {
      navigatable?.navigate(true)
    }
  }
}
