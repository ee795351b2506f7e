/*
 * Provides the settings page where the webpack configuration file path is edited. reset shows the
 * manager's path, or the detected default, with system-dependent separators. isModified compares
 * that same form with the field text. apply hands the trimmed text to the manager's loadState,
 * which normalizes it and decides whether the cached config must be refreshed.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.lang.javascript.TypeScriptFileType
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class WebPackConfigurable(val project: Project) : SearchableConfigurable, Configurable.NoScroll {

  val configPath = TextFieldWithBrowseButton()

  override fun getId() = "settings.webpack"

  override fun getHelpTopic() = "procedures.webpack"

  override fun isModified(): Boolean {
    // Uses the same separator form that reset writes, so an untouched field is not reported as
    // modified; on Windows a stored a/b.js is shown and compared as a\b.js.
    return FileUtil.toSystemDependentName(WebPackConfigManager.instance(project).getConfigPathOrDefault()) != configPath.text
  }

  override fun getDisplayName(): String {
    return "webpack"
  }

  override fun createComponent(): JComponent? {
    val configLabel = LabeledComponent.create(configPath, "webpack configuration file:")
    // The chooser picks a single file, never a folder, and shows only JavaScript or TypeScript
    // files.
    configPath.addBrowseFolderListener(TextBrowseFolderListener(FileChooserDescriptor(true, false, false, false, false, false)
        .withFileFilter { t -> t!!.fileType == JavaScriptFileType.INSTANCE || t.fileType == TypeScriptFileType.INSTANCE }, project))
    (configPath.textField as JBTextField).emptyText.text = "path to webpack configuration file"
    val panel = JPanel(BorderLayout())
    panel.add(configLabel, BorderLayout.NORTH)
    return panel
  }

  override fun apply() {
    val path = configPath.text.trim()
    // A blank field becomes null, so the stored path is cleared and getConfigPathOrDefault falls
    // back to the detected default.
    WebPackConfigManager.instance(project).loadState(WebPackConfiguration(if (path.isEmpty()) null else path))

  }

  override fun reset() {
    configPath.text = FileUtil.toSystemDependentName(WebPackConfigManager.instance(project).getConfigPathOrDefault())
  }
}
