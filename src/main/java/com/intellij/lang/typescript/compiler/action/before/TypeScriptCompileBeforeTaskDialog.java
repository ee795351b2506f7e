/*
 * A dialog for editing the before-run task, with a fail-on-error checkbox and a config path field
 * that has history and a browse button. The constructor fills both from the task's current values.
 * The provider reads isFailOnError and getConfigPath only after showAndGet returns true.
 */
package com.intellij.lang.typescript.compiler.action.before;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.NotNullProducer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.awt.Dimension;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class TypeScriptCompileBeforeTaskDialog extends DialogWrapper {

  private final JBCheckBox myFailOnErrors = new JBCheckBox(JSBundle.message("typescript.before.task.check.errors"));
  private final TextFieldWithHistoryWithBrowseButton myConfigPath;

  protected TypeScriptCompileBeforeTaskDialog(@Nullable Project project, boolean isSelected, @Nullable String defaultPath) {
    super(project);
    myFailOnErrors.setSelected(isSelected);
    final Collection<VirtualFile> files;

    // Without a project, or while the project is in dumb mode, the history is empty. The config
    // service is asked for files only in smart mode with a project.
    if (project == null || DumbService.getInstance(project).isDumb()) {
      files = ContainerUtil.emptyList();
    }
    else {
      files = TypeScriptConfigService.Provider.get(project).getConfigFiles();
    }

    // Maps each config file collected once above to its path, and the field offers these paths as
    // history entries.
    NotNullProducer<List<String>> configsList = () -> ContainerUtil.map(files, file -> file.getPath());

    myConfigPath = SwingHelper.createTextFieldWithHistoryWithBrowseButton(
      project, JSBundle.message("typescript.before.task.config.dialog.title"),
      FileChooserDescriptorFactory.createSingleFileDescriptor("json"), configsList);
    // A null path becomes empty text, so getConfigPath returns "" rather than null. executeTask
    // treats a blank path as no config chosen.
    myConfigPath.setText(StringUtil.notNullize(defaultPath));

    setTitle(JSBundle.message("typescript.before.task.title"));
    // init() comes last because DialogWrapper builds the UI through createCenterPanel, which uses
    // the fields set up above.
    init();
  }

  public boolean isFailOnError() {
    return myFailOnErrors.isSelected();
  }

  public String getConfigPath() {
    return myConfigPath.getText();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    FormBuilder builder = FormBuilder.createFormBuilder();
    builder.addComponent(myFailOnErrors);
    builder.addLabeledComponent(JSBundle.message("typescript.before.task.config.path"), myConfigPath);
    JPanel panel = builder.getPanel();
    // Sets the preferred width to 350, while the height argument is passed as -1.
    panel.setPreferredSize(new Dimension(350, -1));
    return panel;

  }
}
