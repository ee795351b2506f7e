/*
 * Builds the auto-import section of the editor settings and keeps its checkboxes in sync with
 * JSApplicationSettings. The panel is a five-row, one-column grid: the ES6 import checkbox, a
 * JavaScript code style link, the TypeScript import checkbox, a TypeScript code style link, and an
 * indented panel of three TypeScript sub-options. reset loads the stored values into the
 * checkboxes, isModified compares them, and apply writes them back. The sub-option panel is
 * enabled only while the TypeScript import checkbox is selected, which both the change listener
 * and reset enforce.
 */
package com.intellij.lang.typescript.settings;

import com.intellij.application.options.editor.AutoImportOptionsProvider;
import com.intellij.ide.DataManager;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class JSImportOptionsProvider implements AutoImportOptionsProvider {
  private final Project myProject;
  private final JBCheckBox myAddTSImportsOnCompletion;
  private final JBCheckBox myShowTypeScriptPopup;
  private final JBCheckBox myAddTypeScriptImports;
  private final JBCheckBox myAddTypeScriptOnTheFly;
  private final JBCheckBox myAddES6Imports;
  private final JPanel myPanel;
  private final JPanel myTSAdditionalSettings;

  public JSImportOptionsProvider(Project project) {
    myProject = project;
    // The grid has five rows, one column, no insets, no horizontal gap and a vertical gap of 2.
    // The row count must match the rows 0 to 4 used with createConstraints below.
    myPanel = new JPanel(new GridLayoutManager(5, 1, JBUI.insets(0), 0, 2));
    myPanel.setBorder(IdeBorderFactory.createTitledBorder(JSBundle.message("es6.auto.import.options.title")));
    myAddES6Imports = new JBCheckBox(JSBundle.message("es6.auto.import.options.completion.add.imports"));
    myAddTypeScriptImports = new JBCheckBox(JSBundle.message("typescript.auto.import.options.add.imports"));
    // Whenever the TypeScript checkbox changes state, the sub-option panel is enabled or disabled
    // to match.
    myAddTypeScriptImports.addChangeListener(el->refreshAdditionalPanel());
    myAddTSImportsOnCompletion = new JBCheckBox(JSBundle.message("typescript.auto.import.options.add.on.code.completion"));
    myAddTSImportsOnCompletion.setBorder(JBUI.Borders.empty());
    myAddTypeScriptOnTheFly = new JBCheckBox(JSBundle.message("typescript.auto.import.options.add.imports.on.the.fly"));
    myAddTypeScriptOnTheFly.setBorder(JBUI.Borders.empty());

    myShowTypeScriptPopup = new JBCheckBox(JSBundle.message("typescript.auto.import.options.show.popup"));
    myShowTypeScriptPopup.setBorder(JBUI.Borders.empty());

    myPanel.add(myAddES6Imports, createConstraints(0));
    myPanel.add(createLinkComponent("JavaScript"), createConstraints(1));
    myPanel.add(myAddTypeScriptImports, createConstraints(2));
    myPanel.add(createLinkComponent("TypeScript"), createConstraints(3));

    FormBuilder additionalSettings = FormBuilder.createFormBuilder();
    additionalSettings.addComponent(myAddTSImportsOnCompletion);
    additionalSettings.addComponent(myShowTypeScriptPopup);
    additionalSettings.addComponent(myAddTypeScriptOnTheFly);
    myTSAdditionalSettings = additionalSettings.getPanel();
    // The 25-unit left inset indents the three sub-options under the TypeScript checkbox they
    // depend on.
    myTSAdditionalSettings.setBorder(JBUI.Borders.emptyLeft(25));
    myPanel.add(myTSAdditionalSettings, createConstraints(4));
  }

  @NotNull
  private static HyperlinkLabel createLinkComponent(@NotNull String name) {
    HyperlinkLabel label = new HyperlinkLabel();
    // The label shows plain prefix text, then "Code Style" as the clickable part, then an empty
    // suffix.
    label.setHyperlinkText("Find more configuration options in ", "Code Style", "");
    label.addHyperlinkListener(e -> {
      // The Settings dialog is found through the data context of the focused component. If there
      // is no context, or the context holds no Settings, the click does nothing.
      DataContext context = DataManager.getInstance().getDataContextFromFocus().getResult();
      if (context != null) {
        Settings settings = Settings.KEY.getData(context);
        if (settings != null) {
          // The configurable id is built from the name argument, so "JavaScript" gives
          // "preferences.sourceCode.JavaScript".
          Configurable configurable = settings.find("preferences.sourceCode." + name);
          settings.select(configurable);
        }
      }
    });
    UIUtil.applyStyle(UIUtil.ComponentStyle.SMALL, label);
    return label;
  }

  @NotNull
  public GridConstraints createConstraints(int row) {
    GridConstraints constraints = new GridConstraints();
    constraints.setRow(row);
    constraints.setAnchor(GridConstraints.ANCHOR_NORTHWEST);
    return constraints;
  }

  @Override
  public JComponent createComponent() {
    return myPanel;
  }

  @Override
  public boolean isModified() {
    JSApplicationSettings settings = JSApplicationSettings.getInstance();
    // Two of the values are application-wide and three are read for myProject. A mismatch in any
    // of them marks the page as modified.
    return settings.isUseTypeScriptAutoImport() != myAddTypeScriptImports.isSelected()
           || settings.isUseJavaScriptAutoImport() != myAddES6Imports.isSelected()
           || settings.hasTSUnambiguousImportsOnTheFly(myProject) != myAddTypeScriptOnTheFly.isSelected()
           || settings.showTSImportPopup(myProject) != myShowTypeScriptPopup.isSelected()
           || settings.hasTSImportCompletion(myProject) != myAddTSImportsOnCompletion.isSelected();
  }

  @Override
  public void apply() throws ConfigurationException {
    JSApplicationSettings settings = JSApplicationSettings.getInstance();
    settings.setUseTypeScriptAutoImport(myAddTypeScriptImports.isSelected());
    settings.setUseJavaScriptAutoImport(myAddES6Imports.isSelected());
    // The last three settings are stored per project, keyed by myProject.
    settings.setTSAddUnambiguousImportsOnTheFly(myProject, myAddTypeScriptOnTheFly.isSelected());
    settings.setTSImportCompletion(myProject, myAddTSImportsOnCompletion.isSelected());
    settings.setShowTSImportPopup(myProject, myShowTypeScriptPopup.isSelected());
  }

  @Override
  public void reset() {
    JSApplicationSettings settings = JSApplicationSettings.getInstance();
    myAddTypeScriptImports.setSelected(settings.isUseTypeScriptAutoImport());
    myAddES6Imports.setSelected(settings.isUseJavaScriptAutoImport());
    myAddTypeScriptOnTheFly.setSelected(settings.hasTSUnambiguousImportsOnTheFly(myProject));
    myAddTSImportsOnCompletion.setSelected(settings.hasTSImportCompletion(myProject));
    myShowTypeScriptPopup.setSelected(settings.showTSImportPopup(myProject));
    // Called explicitly because setSelected fires no change event when the value is unchanged.
    // Without this call, the sub-option panel's enabled state could disagree with the loaded
    // checkbox state.
    refreshAdditionalPanel();
  }

  private void refreshAdditionalPanel() {
    // The third argument, true, applies the enabled state recursively to the panel's child
    // checkboxes as well.
    UIUtil.setEnabled(myTSAdditionalSettings, myAddTypeScriptImports.isSelected(), true);
  }
}
