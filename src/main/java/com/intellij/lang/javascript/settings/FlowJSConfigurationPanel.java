/*
 * A Flow settings form that edits the executable path plus the type checking, other services and
 * autosave flags. setFlowSettings loads a FlowJSSettings into the widgets and getFlowSettings
 * builds a new one from them. The executable candidates are found lazily and feed both the field's
 * history popup and the autofill done when the panel is shown. Each edit to the path or to the
 * type checking box calls updateEnabled, which enables the other widgets only when the path is
 * set.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.flow.FlowJSServerManager;
import com.intellij.lang.javascript.flow.FlowJSServerService;
import com.intellij.lang.javascript.flow.FlowJSSettings;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.panel.ComponentPanelBuilder;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.TextFieldWithHistoryWithBrowseButton;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

class FlowJSConfigurationPanel {
  private final JPanel myPanel;
  private final TextFieldWithHistoryWithBrowseButton myFlowExecutable;
  private final JCheckBox myTypeChecking;
  private final JCheckBox myOtherServices;
  private final JCheckBox myAutosaveCheckBox;
  private final Project myProject;
  /**
   * Computed on the first getValue call and then reused, so candidate executables are searched for
   * at most once per panel.
   */
  private final NotNullLazyValue<FlowJSExecutables> myFlowExecutables = new NotNullLazyValue<FlowJSExecutables>() {
    @NotNull
    @Override
    protected FlowJSExecutables compute() {
      return new FlowJSExecutables(FlowJSServerService.calcPossibleFlowExecutableFiles(myProject));
    }
  };

  FlowJSConfigurationPanel(@NotNull Project project) {
    myProject = project;
    myFlowExecutable = SwingHelper.createTextFieldWithHistoryWithBrowseButton(
      project, JSBundle.message("js.flow.settings.executable.dialog.title"),
      FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor(), () -> myFlowExecutables.getValue().getPaths());
    // Every edit to the path, typed or set in code, recomputes which checkboxes are enabled.
    myFlowExecutable.getChildComponent().addDocumentListener(new DocumentAdapter() {
      @Override protected void textChanged(@NotNull DocumentEvent e) {
        updateEnabled();
      }
    });
    // Each checkbox starts at the value in FlowJSSettings.DEFAULT, and that value stays in place
    // when setFlowSettings gets an empty path.
    myTypeChecking = new JBCheckBox(JSBundle.message("js.flow.enable.type.checking"),
                                    FlowJSSettings.DEFAULT.isTypeCheckingEnabled());
    myTypeChecking.addChangeListener(e -> updateEnabled());
    myOtherServices = new JBCheckBox(JSBundle.message("js.flow.enable.other.services"),
                                     FlowJSSettings.DEFAULT.isOtherServicesEnabled());
    myAutosaveCheckBox = new JBCheckBox(JSBundle.message("js.flow.settings.auto.save"),
                                        FlowJSSettings.DEFAULT.isAutoSaveEnabled());

    // The autosave note is worded differently depending on whether the server manager prefers LSP.
    final ComponentPanelBuilder builder = new ComponentPanelBuilder(myAutosaveCheckBox)
      .withComment(JSBundle.message(FlowJSServerManager.preferLsp()
                                    ? "js.flow.settings.auto.save.warning.lsp"
                                    : "js.flow.settings.auto.save.warning"));

    myPanel = FormBuilder.createFormBuilder()
      .setVerticalGap(8)
      .addSeparator()
      .addLabeledComponent(JSBundle.message("js.flow.settings.executable.label"), myFlowExecutable)
      .addComponent(new JBLabel(JSBundle.message("js.flow.services.label")))
      .addComponent(myTypeChecking)
      .addComponent(myOtherServices)
      .addSeparator()
      .addComponent(builder.createPanel())
      .getPanel();
    // The form starts hidden; the componentShown listener added in setFlowSettings runs only once
    // the panel is made visible.
    myPanel.setVisible(false);
  }

  JPanel getPanel() {
    return myPanel;
  }

  public FlowJSSettings getFlowSettings() {
    return new FlowJSSettings.Builder().setFlowExecutablePath(myFlowExecutable.getText())
      .setTypeCheckingEnabled(myTypeChecking.isSelected())
      .setOtherServicesEnabled(myOtherServices.isSelected())
      .setAutoSaveEnabled(myAutosaveCheckBox.isSelected()).build();
  }

  public void setFlowSettings(@NotNull FlowJSSettings settings) {
    final String flowExecutablePath = settings.getFlowExecutablePath();
    // The path is stored with forward slashes whatever the platform separator is.
    myFlowExecutable.setTextAndAddToHistory(FileUtil.toSystemIndependentName(flowExecutablePath));

    // With an empty path the checkboxes keep their current state instead of taking the stored
    // flags.
    if (!flowExecutablePath.isEmpty()) {
      myTypeChecking.setSelected(settings.isTypeCheckingEnabled());
      myOtherServices.setSelected(settings.isOtherServicesEnabled());
      myAutosaveCheckBox.setSelected(settings.isAutoSaveEnabled());
    }
    // Every time the panel is shown with an empty path, the first detected executable is filled in
    // and type checking is turned off, so Flow is not type checking until the user turns it on.
    myPanel.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        if (StringUtil.isEmpty(myFlowExecutable.getText())) {
          final List<String> paths = myFlowExecutables.getValue().getPaths();
          if (!paths.isEmpty()) {
            myFlowExecutable.setText(paths.get(0));
            myTypeChecking.setSelected(false);
          }
        }
      }
    });
    // Needed because setSelected on the checkboxes alone does not always pass through the
    // listeners that call updateEnabled.
    updateEnabled();
  }

  /**
   * For example, an empty path disables all three boxes, and a set path with type checking off
   * enables only the type checking box.
   */
  private void updateEnabled() {
    final boolean pathIsEmpty = myFlowExecutable.getText().isEmpty();
    final boolean typeCheckSelected = myTypeChecking.isSelected();

    myTypeChecking.setEnabled(!pathIsEmpty);
    myOtherServices.setEnabled(!pathIsEmpty && typeCheckSelected);
    myAutosaveCheckBox.setEnabled(!pathIsEmpty && typeCheckSelected);
  }

  private static class FlowJSExecutables {
    @NotNull
    private final List<? extends FlowJSSettings.FlowJSExecutable> myExecutables;

    FlowJSExecutables(@NotNull List<? extends FlowJSSettings.FlowJSExecutable> executables) {
      myExecutables = executables;
    }

    /**
     * Maps each executable to its package or executable path on every call; the list is not
     * cached.
     */
    public List<String> getPaths() {
      return ContainerUtil.map(myExecutables, FlowJSSettings.FlowJSExecutable::getPackageOrExePath);
    }
  }
}
