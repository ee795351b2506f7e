/*
 * Shows the older TypeScript compiler options (source map, main file, output directory) in a
 * settings form, but only when the "typescript.compiler.all.settings" registry flag is on or the
 * settings already use deprecated mode. buildUIFor creates every widget, so when the panel is
 * enabled it must run before reset, apply, isModified or updateUI, all of which read those
 * widgets. Two radio buttons choose between tsconfig.json and manual options, and choosing
 * tsconfig.json disables the nested options through updateUI. reset copies the settings into the
 * widgets and apply writes them back, while isModified compares the two and also refreshes the
 * main-file error label.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class TypeScriptDeprecatedSettingsPanel {

  private final Project myProject;
  private final TypeScriptCompilerSettings myCompilerSettings;

  /**
   * Computed once in the constructor, so switching modes does not show or hide this panel until a
   * new instance is built; every public method returns at once when it is false.
   */
  private final boolean myIsEnabled;

  private JBRadioButton myRadioSetManual;
  private JBRadioButton myRadioUseConfigForCompiler;
  private JCheckBox myGenerateSourceMapCheckBox;
  private JCheckBox myHasOutDirectoryCheckbox;
  private TextFieldWithBrowseButton myOutDirectory;
  private JCheckBox myUseMainFileCheckbox;
  private TextFieldWithBrowseButton myMainFilePath;
  private JBLabel myMainFileErrorLabel;
  private JPanel myCompilerOptionsPanel;

  public TypeScriptDeprecatedSettingsPanel(@NotNull Project project, @NotNull TypeScriptCompilerSettings compilerSettings) {
    myProject = project;
    myCompilerSettings = compilerSettings;
    myIsEnabled = Registry.is("typescript.compiler.all.settings") || compilerSettings.useDeprecatedSettings();
  }

  public void buildUIFor(@NotNull FormBuilder mainFormBuilder) {
    if (!myIsEnabled) {
      return;
    }

    myRadioSetManual = new JBRadioButton("Set options manually");
    myRadioUseConfigForCompiler = new JBRadioButton("Use tsconfig.json");

    // compiler
    mainFormBuilder.addComponent(new TitledSeparator("Deprecated settings"));

    // The tsconfig radio is passed as the label and the manual radio as the component, so both sit
    // on one row.
    mainFormBuilder.addLabeledComponent(myRadioUseConfigForCompiler, myRadioSetManual);

    // Grouping makes the two radios mutually exclusive, so a later setSelected(true) on one clears
    // the other.
    final ButtonGroup group = new ButtonGroup();
    group.add(myRadioUseConfigForCompiler);
    group.add(myRadioSetManual);

    // Only this radio has a listener; because the two are grouped, selecting either one changes
    // this radio's state, so one listener covers both.
    myRadioUseConfigForCompiler.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        updateUI(myRadioUseConfigForCompiler.isSelected());
      }
    });

    FormBuilder compilerOptionsBuilder = createCompilerOptionsBuilder();

    myCompilerOptionsPanel = compilerOptionsBuilder.getPanel();
    myCompilerOptionsPanel.setBorder(JBUI.Borders.emptyLeft(25));

    // Adding the options panel at NORTH keeps it at its preferred height instead of letting it
    // stretch with the form.
    JPanel compilerOptionsWrapper = new JPanel(new BorderLayout());
    compilerOptionsWrapper.add(myCompilerOptionsPanel, BorderLayout.NORTH);

    mainFormBuilder.addComponent(compilerOptionsWrapper);

    // No radio is selected yet at this point, so updateUI(false) leaves the options enabled until
    // reset selects one.
    updateError();
    updateUI(myRadioUseConfigForCompiler.isSelected());
  }

  @NotNull
  private FormBuilder createCompilerOptionsBuilder() {
    FormBuilder compilerOptionsBuilder = FormBuilder.createFormBuilder();

    myGenerateSourceMapCheckBox = new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.generate.source.map"));
    myGenerateSourceMapCheckBox.setBorder(JBUI.Borders.empty(0, 0, 10, 0));

    compilerOptionsBuilder.addComponent(myGenerateSourceMapCheckBox);

    myUseMainFileCheckbox = new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.compile.main"));
    myUseMainFileCheckbox.setBorder(JBUI.Borders.empty());
    myMainFilePath = new TextFieldWithBrowseButton();
    myMainFilePath.addBrowseFolderListener("Main File", "Choose main file", myProject, FileChooserDescriptorFactory.createSingleFileDescriptor(TypeScriptFileType.INSTANCE));

    myUseMainFileCheckbox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // The path field is editable only when the checkbox is both enabled and ticked; the same
        // rule is repeated in reset.
        boolean enabled = myUseMainFileCheckbox.isEnabled() && myUseMainFileCheckbox.isSelected();
        myMainFilePath.setEnabled(enabled);
        // Ticking or unticking the checkbox re-checks the path, so the error label follows the
        // checkbox.
        updateError();
      }
    });

    // The label starts with only an icon; updateError sets its text and visibility.
    myMainFileErrorLabel = new JBLabel(AllIcons.Actions.Lightning);
    compilerOptionsBuilder.addLabeledComponent(myUseMainFileCheckbox, myMainFilePath);

    // Wrapping the label at WEST keeps it at the left edge of the right column, under the path
    // field.
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(myMainFileErrorLabel, BorderLayout.WEST);

    myMainFileErrorLabel.setBorder(JBUI.Borders.emptyLeft(8));

    UIUtil.applyStyle(UIUtil.ComponentStyle.SMALL, myMainFileErrorLabel);
    compilerOptionsBuilder.addComponentToRightColumn(panel);

    myHasOutDirectoryCheckbox = new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.output.path"));
    myHasOutDirectoryCheckbox.setBorder(JBUI.Borders.empty());

    myOutDirectory = new TextFieldWithBrowseButton();
    myOutDirectory
      .addBrowseFolderListener("Output Directory", "Choose output directory", myProject, FileChooserDescriptorFactory.createSingleFolderDescriptor());

    compilerOptionsBuilder.addLabeledComponent(myHasOutDirectoryCheckbox, myOutDirectory);

    myHasOutDirectoryCheckbox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        boolean enabled = myHasOutDirectoryCheckbox.isEnabled() && myHasOutDirectoryCheckbox.isSelected();
        myOutDirectory.setEnabled(enabled);
      }
    });
    return compilerOptionsBuilder;
  }

  public void reset() {
    if (!myIsEnabled) {
      return;
    }
    boolean useDeprecatedSettings = myCompilerSettings.useDeprecatedSettings();

    // The manual radio mirrors useDeprecatedSettings; apply writes the same mapping back.
    if (useDeprecatedSettings) {
      myRadioSetManual.setSelected(true);
      myRadioUseConfigForCompiler.setSelected(false);
    }
    else {
      myRadioSetManual.setSelected(false);
      myRadioUseConfigForCompiler.setSelected(true);
    }

    myGenerateSourceMapCheckBox.setSelected(myCompilerSettings.isGenerateSourceMap());

    myGenerateSourceMapCheckBox.setSelected(myCompilerSettings.isGenerateSourceMap());
    myMainFilePath.setText(myCompilerSettings.getMainFilePath());
    myUseMainFileCheckbox.setSelected(myCompilerSettings.isUseMainFile());

    // This sets the path field's state directly, because setSelected may not change the selection
    // and then fires no listener.
    boolean enableForMainFile = myUseMainFileCheckbox.isEnabled() && myUseMainFileCheckbox.isSelected();
    myMainFilePath.setEnabled(enableForMainFile);

    myHasOutDirectoryCheckbox.setSelected(myCompilerSettings.isHasOutDirectory());
    myOutDirectory.setText(myCompilerSettings.getOutDirectory());

    boolean enabledForOut = myHasOutDirectoryCheckbox.isEnabled() && myHasOutDirectoryCheckbox.isSelected();
    myOutDirectory.setEnabled(enabledForOut);

    // The loaded path may no longer exist, so the error is re-checked here.
    updateError();
  }

  public void apply() {
    if (!myIsEnabled) {
      return;
    }

    myCompilerSettings.setUseDeprecatedSettings(myRadioSetManual.isSelected());

    myCompilerSettings.setGenerateSourceMap(myGenerateSourceMapCheckBox.isSelected());
    myCompilerSettings.setHasOutDirectory(myHasOutDirectoryCheckbox.isSelected());
    // The directory text is saved even when its checkbox is unticked, so the path is kept for a
    // later re-enable.
    myCompilerSettings.setOutDirectory(myOutDirectory.getText());

    myCompilerSettings.setMainFilePath(myMainFilePath.getText());
    myCompilerSettings.setUseMainFile(myUseMainFileCheckbox.isSelected());
  }

  public boolean isModified() {
    if (!myIsEnabled) {
      return false;
    }

    // Besides computing the result, this call refreshes the error label as a side effect.
    updateError();

    // While the main-file error is visible, the panel reports no change even when other options
    // differ.
    if (myMainFileErrorLabel.isVisible()) {
      return false;
    }

    // Path text counts only when its checkbox is ticked, and nullize turns empty text into null so
    // that it can match a null stored path; for example, with the box unticked, text "out" against
    // stored "build" adds no change.
    return myGenerateSourceMapCheckBox.isSelected() != myCompilerSettings.isGenerateSourceMap()
           || myHasOutDirectoryCheckbox.isSelected() != myCompilerSettings.isHasOutDirectory()
           || myRadioSetManual.isSelected() != myCompilerSettings.useDeprecatedSettings()
           || myHasOutDirectoryCheckbox.isSelected()
              && !StringUtil
      .equals(StringUtil.nullize(myOutDirectory.getText()), myCompilerSettings.getOutDirectory())
           || myUseMainFileCheckbox.isSelected() != myCompilerSettings.isUseMainFile()
           || myUseMainFileCheckbox.isSelected()
              && !StringUtil
      .equals(StringUtil.nullize(myMainFilePath.getText()), myCompilerSettings.getMainFilePath());
  }

  public void updateUI(boolean useTSConfigCompiler) {
    if (!myIsEnabled) {
      return;
    }

    // A false argument cannot re-enable the options while the tsconfig radio is selected; for
    // example, updateUI(false) with that radio on still disables them.
    useTSConfigCompiler |= myRadioUseConfigForCompiler.isSelected();

    // This enables or disables every nested child, checkboxes and path fields alike.
    UIUtil.setEnabled( myCompilerOptionsPanel, !useTSConfigCompiler, true);

    // The path fields are set again after the recursive call, so a field whose checkbox is
    // unticked stays disabled.
    boolean enabledForOut = !useTSConfigCompiler && myHasOutDirectoryCheckbox.isSelected();
    myOutDirectory.setEnabled(enabledForOut);

    boolean enableForMainFile = !useTSConfigCompiler && myUseMainFileCheckbox.isSelected();
    myMainFilePath.setEnabled(enableForMainFile);
  }

  private void updateError() {
    myMainFileErrorLabel.setText("");
    myMainFileErrorLabel.setVisible(false);

    // Paths are checked only when the checkbox is ticked and enabled, so a disabled box shows no
    // error.
    if (myUseMainFileCheckbox.isSelected() && myUseMainFileCheckbox.isEnabled()) {
      String path = myMainFilePath.getText();

      // An empty path or one that does not exist shows the error; java.io.File resolves a relative
      // path against the process working directory.
      if (StringUtil.isEmpty(path) || !(new File(path).exists())) {
        myMainFileErrorLabel.setVisible(true);
        myMainFileErrorLabel.setText(JSBundle.message("typescript.compiler.configurable.options.compile.main.error"));
      }
    }
  }
}
