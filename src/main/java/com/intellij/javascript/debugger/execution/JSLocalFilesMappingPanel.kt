/*
 * Lets the user edit the run configuration's table of local files and their remote URLs in a file
 * tree. resetEditorFrom resolves each saved local path to a file and loads the tree. applyEditorTo
 * writes the tree back into the bean list and pushes the list to running debug processes of the
 * same configuration. initUI must be called to put the tree into mappingTreePanel, which
 * subclasses place in their layout.
 */
package com.intellij.javascript.debugger.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.impl.DirectoryIndex
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ScrollPaneFactory
import com.intellij.util.ui.tree.AbstractFileTreeTable
import com.intellij.xdebugger.XDebuggerManager
import gnu.trove.THashMap
import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JPanel
import org.jetbrains.io.LocalFileFinder

open class JSLocalFilesMappingPanel(project: Project, layout: LayoutManager) : JPanel(layout) {
  /**
   * Filled only by initUI; it is protected so subclasses decide where it sits.
   */
  protected val mappingTreePanel: JPanel = JPanel(BorderLayout())

  /**
   * Null for the default project; each method then hides the panel or returns without effect.
   */
  private val mappingTree: AbstractFileTreeTable<String>? =
    if (project.isDefault) {
      null
    }
    else {
      AbstractFileTreeTable(
        project, String::class.java, JSDebuggerBundle.message("column.title.remote.url"), VisibleNodeFileFilter(DirectoryIndex.getInstance(project)), true, false)
    }

  open fun initUI() {
    if (mappingTree == null) {
      isVisible = false
    }
    else {
      mappingTreePanel.add(ScrollPaneFactory.createScrollPane(mappingTree))
    }
  }

  fun resetEditorFrom(mappings: List<RemoteUrlMappingBean>, allowConfigureMappings: Boolean) {
    if (!allowConfigureMappings) {
      isVisible = false
      return
    }

    if (mappingTree == null) {
      return
    }

    // Paths that resolve to no file are skipped, so they do not show in the tree.
    val files = THashMap<VirtualFile, String>()
    var firstFile: VirtualFile? = null
    for (mapping in mappings) {
      val file = LocalFileFinder.findFile(mapping.localFilePath)
      if (file != null) {
        files.put(file, mapping.remoteUrl)

        // select the first mapped file, moving up when a later file is its ancestor
        if (firstFile == null || VfsUtilCore.isAncestor(file, firstFile, false)) {
          firstFile = file
        }
      }
    }

    mappingTree.reset(files)
    mappingTree.select(firstFile)
  }

  fun applyEditorTo(mappings: MutableList<RemoteUrlMappingBean>, configuration: RunConfiguration) {
    if (mappingTree == null) {
      return
    }

    // The list is rebuilt from the tree, so rows whose remote URL is empty are treated as unmapped
    // and left out.
    mappings.clear()
    for (mapping in mappingTree.values.entries) {
      val remoteUrl = mapping.value
      if (remoteUrl.isNotEmpty()) {
        mappings.add(createMapping(mapping.key.getPath(), remoteUrl))
      }
    }

    // Running sessions whose run profile is this exact configuration object, compared by identity,
    // get the new mappings without a restart.
    for (process in XDebuggerManager.getInstance(mappingTree.project).getDebugProcesses(JavaScriptDebugProcess::class.java)) {
      val session = process.session
      if (session.runProfile === configuration) {
        process.updateRemoteUrlMappings(mappings)
      }
    }
  }

  /**
   * Subclasses may override this to return their own bean type.
   */
  protected open fun createMapping(localPath: String, remote: String): RemoteUrlMappingBean = RemoteUrlMappingBean(localPath, remote)
}
