/*
 * Swing form that holds a language-level combo, a browse button opening the per-file dialect
 * mappings dialog, a description viewer, the Flow settings panel and a link to the completion
 * settings. Changing the combo selection, or calling setLanguageLevel, runs
 * updateLanguageDependentViews. That method shows the Flow panel when FLOW is selected or mapped
 * for any file. It shows the level's description only when no per-file dialect mappings exist.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.application.options.CodeCompletionOptions;
import com.intellij.ide.DataManager;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSDialectsMappings;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.intellij.webcore.libraries.ui.PerFileMappingsDialogWrapper;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRootConfigurationPanel {
  JPanel myMainPanel;

  ComponentWithBrowseButton<JComboBox<JSLanguageLevel>> myJSLanguageComponent;
  JComboBox<JSLanguageLevel> myJSLanguageVersion;
  private final JEditorPane myDescription;

  @NotNull private final FlowJSConfigurationPanel myFlowSettings;

  @NotNull private final Project myProject;

  public JSRootConfigurationPanel(@NotNull Project project) {
    myProject = project;
    final JLabel jsLanguageVersionLabel = new JLabel(JSBundle.message("js.language.version.label"));

    myJSLanguageVersion = new ComboBox<>(new JSLanguageVersionModel());
    // Every selection change refreshes the Flow panel visibility and the description.
    myJSLanguageVersion.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) { updateLanguageDependentViews(myProject); }
    });

    // The browse button opens the mappings dialog, whose configurable receives this panel so it
    // can call back into it.
    myJSLanguageComponent = new ComponentWithBrowseButton<JComboBox<JSLanguageLevel>>(myJSLanguageVersion, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showJSDialectMappingsDialog(myProject);
      }
    });

    jsLanguageVersionLabel.setLabelFor(myJSLanguageVersion);

    myDescription = SwingHelper.createHtmlViewer(true, null, null, null);

    GridBagLayout layout = new GridBagLayout();
    JPanel mainPanel = new JPanel(layout);

    // The label and the combo each get a right inset of 10, and the description takes the
    // remaining width through weightx 1.
    GridBagConstraints c = new GridBagConstraints();
    c.insets = JBUI.insetsRight(10);
    mainPanel.add(jsLanguageVersionLabel, c);
    c = new GridBagConstraints();
    c.insets = JBUI.insetsRight(10);
    mainPanel.add(myJSLanguageComponent, c);
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    mainPanel.add(myDescription, c);

    myFlowSettings = new FlowJSConfigurationPanel(project);

    createCompletionSettingsHyperlink();
    myMainPanel = FormBuilder.createFormBuilder()
      .setVerticalGap(8)
      .addComponent(mainPanel)
      .addComponent(myFlowSettings.getPanel())
      .addVerticalGap(2)
      .addComponent(createCompletionSettingsHyperlink())
      .addComponentFillVertically(new JPanel(), 0)
      .getPanel();
  }

  /**
   * The link navigates inside the open Settings dialog. If the data context has no Settings, or
   * the found configurable is not CodeCompletionOptions, the click does nothing.
   */
  private static JComponent createCompletionSettingsHyperlink() {
    final HyperlinkLabel label = new HyperlinkLabel("Configure code completion settings");
    label.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      protected void hyperlinkActivated(HyperlinkEvent e) {
        final DataContext dataContext = DataManager.getInstance().getDataContext(label);
        Settings settings = Settings.KEY.getData(dataContext);
        if (settings == null) return;
        Configurable completionConfigurable = settings.find("editor.preferences.completion");
        if (completionConfigurable instanceof CodeCompletionOptions) {
          settings.select(completionConfigurable);
        }
      }
    });
    return label;
  }

  public JPanel getPanel() {
    return myMainPanel;
  }

  @NotNull
  public JSLanguageLevel getLanguageLevel() {
    return (JSLanguageLevel)myJSLanguageVersion.getModel().getSelectedItem();
  }

  public void setLanguageLevel(@NotNull final JSLanguageLevel level) {
    myJSLanguageVersion.getModel().setSelectedItem(level);
    // The dependent views are refreshed explicitly so they match the new level.
    updateLanguageDependentViews(myProject);
  }

  private void updateDescription(@Nullable final JSLanguageLevel languageLevel) {
    // A null level means per-file customizations exist, so the customized label is shown in the
    // disabled color.
    String text = languageLevel != null
                  ? languageLevel.getDescription()
                  : JSBundle.message("js.dialects.customized.label");
    Color color = languageLevel != null
                  ? UIUtil.getLabelForeground()
                  : UIUtil.getLabelDisabledForeground();
    SwingHelper.setHtml(myDescription, text, color);
  }

  @NotNull
  public FlowJSConfigurationPanel getFlowPanel() {
    return myFlowSettings;
  }

  private void showJSDialectMappingsDialog(final Project project) {
    final JSDialectMappingsConfigurable configurable = new JSDialectMappingsConfigurable(this, project);
    DialogWrapper dialogWrapper = new PerFileMappingsDialogWrapper(
      myMainPanel, configurable);
    dialogWrapper
      .setTitle(JSBundle.message("js.dialect.settings.dialog.title"));
    dialogWrapper.show();
  }

  void updateLanguageDependentViews(@NotNull Project project) {
    final JSLanguageVersionModel jsLanguageVersionModel = (JSLanguageVersionModel)myJSLanguageVersion.getModel();
    JSLanguageLevel selectedItem = jsLanguageVersionModel.getSelectedItem();

    Collection<JSLanguageLevel> dialects = JSDialectsMappings.getInstance(project).getMappings().values();

    // A FLOW mapping on any file shows the Flow panel even when another project level is selected.
    boolean showFlow = (selectedItem == JSLanguageLevel.FLOW) || dialects.contains(JSLanguageLevel.FLOW);
    myFlowSettings.getPanel().setVisible(showFlow);

    // With any file mapping present, the customized text replaces the selected level's
    // description.
    updateDescription(dialects.isEmpty() ? selectedItem : null);
  }
}
