/*
 * Builds the Imports tab of a JavaScript-family code style page and copies values between its
 * controls and the JSCodeStyleSettings subclass given to the constructor. The constructor lays out
 * a scroll pane and then fills the general and sort groups through overridable hooks.
 * getImportsCodeStylePanel wraps an instance in a CodeStyleAbstractPanel whose reset, isModified
 * and apply delegate here. Merge-imports and absolute-path values are stored as GLOBAL when the
 * checkbox matches the application-wide setting, and as explicit TRUE or FALSE otherwise.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.openapi.application.ApplicationBundle;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.OptionGroup;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListItemsDialogWrapper;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6CodeStyleImportsPanel {
  /**
   * Lists every PathMappingOption constant. apply copies the selection into USE_PATH_MAPPING only
   * when it is one of them.
   */
  protected ComboBox<JSCodeStyleSettings.PathMappingOption> myPathMappingBox;
  protected JBCheckBox myMergeImports;
  protected JBCheckBox mySortMembers;
  protected JBCheckBox mySortModuleName;
  protected JBCheckBox myUseAbsolutePathJBCheckBox;
  protected JBCheckBox myUseNodeModulesResolutionImports;
  protected JBCheckBox myUseExplicitJSExtension;
  protected TextFieldWithBrowseButton myBlacklistImports;
  /**
   * Created by setupUi. It is the scrollable root that getPanel and getRootComponent hand out.
   */
  private JPanel myWholePanel;
  private JPanel myGeneralPanel;
  private JPanel mySortOptionsPanel;

  /**
   * Fetched once in the constructor and read by the absolute-path helpers. The merge-imports
   * helpers instead receive the instance that isModified, apply and reset look up on each call.
   */
  protected final JSApplicationSettings appSettings;

  /**
   * Chooses which custom settings object getCustomJSSettings pulls out of a CodeStyleSettings.
   */
  @NotNull
  private final Class<? extends JSCodeStyleSettings> mySettingsClass;

  /**
   * Adapts an imports panel to the code style framework. The adapter shows no preview, and its
   * settings calls go straight to importsPanel.
   */
  @NotNull
  public static CodeStyleAbstractPanel getImportsCodeStylePanel(@NotNull final CodeStyleSettings settings,
                                                                @NotNull final FileType fileType,
                                                                @NotNull final ES6CodeStyleImportsPanel importsPanel) {
    // Wrapped once here, so every getPanel call on the adapter returns the same component.
    final JPanel panel = importsPanel.getPanel();
    return new CodeStyleAbstractPanel(settings) {
      @Override
      protected int getRightMargin() {
        return 0;
      }

      @Override
      protected EditorHighlighter createHighlighter(EditorColorsScheme scheme) {
        return null;
      }

      @NotNull
      @Override
      protected FileType getFileType() {
        return fileType;
      }

      @Override
      protected String getPreviewText() {
        return null;
      }

      @Override
      public void apply(CodeStyleSettings settings) {
        importsPanel.apply(settings);
      }

      @Override
      public boolean isModified(CodeStyleSettings settings) {
        return importsPanel.isModified(settings);
      }

      @Override
      public JComponent getPanel() {
        return panel;
      }

      @Override
      protected void resetImpl(CodeStyleSettings settings) {
        importsPanel.reset(settings);
      }

      @Override
      protected String getTabTitle() {
        return ApplicationBundle.message("title.imports");
      }
    };
  }

  /**
   * setupUi must run before the fill hooks, because they add to myGeneralPanel and
   * mySortOptionsPanel, which setupUi creates. The hooks run inside this constructor, so a
   * subclass override executes before that subclass's own field initializers.
   */
  public ES6CodeStyleImportsPanel(@NotNull final Class<? extends JSCodeStyleSettings> settingsClass) {
    setupUi();
    appSettings = JSApplicationSettings.getInstance();
    mySettingsClass = settingsClass;
    final OptionGroup up = new OptionGroup();
    fillGeneralPanel(up);
    myGeneralPanel.add(up.createPanel(), BorderLayout.NORTH);
    final OptionGroup middle = new OptionGroup();
    fillOrderPanel(middle);
    mySortOptionsPanel.add(middle.createPanel(), BorderLayout.NORTH);
  }

  /**
   * An override must still assign mySortMembers and mySortModuleName, because isModified, apply
   * and reset read both of them.
   */
  protected void fillOrderPanel(@NotNull final OptionGroup group) {
    mySortMembers = new JBCheckBox(JSBundle.message("js.import.options.sort.members"));
    mySortModuleName = new JBCheckBox(JSBundle.message("js.import.options.sort.module.name"));
    group.add(mySortMembers);
    group.add(mySortModuleName);
  }

  /**
   * Creates every general control that isModified, apply and reset rely on, so an override must
   * assign the same fields. The checkboxes go straight into the group. The path combo and the
   * banned-imports field go into a two-row labeled form that is added last.
   */
  protected void fillGeneralPanel(@NotNull final OptionGroup group) {
    myMergeImports = new JBCheckBox(JSBundle.message("js.import.options.merge.import"));
    myUseAbsolutePathJBCheckBox = new JBCheckBox(getAbsolutePathCheckboxTitle());
    myUseNodeModulesResolutionImports = new JBCheckBox(JSBundle.message("js.import.options.use.node.resolution"));
    myUseExplicitJSExtension = new JBCheckBox(getExplicitExtensionOptionName());
    // The preferred width of 280 goes through JBUIScale.scale so that it grows on HiDPI screens.
    myPathMappingBox = new ComboBox<>(JSCodeStyleSettings.PathMappingOption.values(), JBUIScale.scale(280));
    myPathMappingBox.setRenderer(new PresentableEnumCellRenderer<>());
    group.add(myMergeImports);
    group.add(myUseAbsolutePathJBCheckBox);
    group.add(myUseNodeModulesResolutionImports);
    group.add(myUseExplicitJSExtension);
    myBlacklistImports = new TextFieldWithBrowseButton();
    // Matching the combo's preferred size lines up the two rows of the form below.
    myBlacklistImports.setPreferredSize(myPathMappingBox.getPreferredSize());
    customizeField(myBlacklistImports);
    FormBuilder formBuilder = new FormBuilder();
    ContextHelpLabel label = ContextHelpLabel.create(getPathsHelpText());
    // The combo takes the label slot and the help icon sits next to it, so the outer form's title
    // labels the pair.
    JPanel panelWithIcon = FormBuilder.createFormBuilder()
      .addLabeledComponent(myPathMappingBox, wrapToWestComponent(label), false)
      .getPanel();
    formBuilder.addLabeledComponent(getPathsComboBoxTitle(), panelWithIcon);
    formBuilder.addLabeledComponent(JSBundle.message("typescript.import.options.blacklist.title"), wrapToWestComponent(myBlacklistImports));
    JPanel pathPanel = formBuilder.getPanel();
    // Indents the path form by 5 pixels relative to the checkboxes above it.
    pathPanel.setBorder(JBUI.Borders.emptyLeft(5));
    group.add(pathPanel);
  }

  @NotNull
  protected String getPathsHelpText() {
    return JSBundle.message("es6.import.options.paths.help");
  }

  @NotNull
  protected String getPathsComboBoxTitle() {
    return JSBundle.message("es6.import.options.paths");
  }

  @NotNull
  private static JComponent wrapToWestComponent(@NotNull JComponent comp) {
    final JPanel panel = new JPanel(new BorderLayout());
    panel.add(comp, BorderLayout.WEST);
    return panel;
  }

  @NotNull
  protected String getExplicitExtensionOptionName() {
    return JSBundle.message("js.import.options.use.explicit.js.extension");
  }

  /**
   * Adds a new wrapper on every call. A Swing component has only one parent, so a second call
   * moves myWholePanel out of the first wrapper.
   */
  public JPanel getPanel() {
    JPanel p = new JPanel(new BorderLayout());
    p.add(myWholePanel, BorderLayout.CENTER);
    return p;
  }

  /**
   * Compares each control with the effective stored value. Merge imports and absolute path are
   * resolved through GLOBAL first, so a GLOBAL value equal to a ticked box counts as unchanged.
   * The path option is compared by enum identity, and the banned list is compared as the raw field
   * text against the stored string.
   */
  public boolean isModified(@NotNull final CodeStyleSettings commonSettings) {
    final JSApplicationSettings appSettings = JSApplicationSettings.getInstance();
    final JSCodeStyleSettings jsSettings = getCustomJSSettings(commonSettings);
    return getMergeImports(appSettings, jsSettings) != myMergeImports.isSelected() ||
           getUseAbsolutePath(jsSettings) != myUseAbsolutePathJBCheckBox.isSelected() ||
           getUseNodeModulesResolution(jsSettings) != myUseNodeModulesResolutionImports.isSelected() ||
           jsSettings.IMPORT_SORT_MEMBERS != mySortMembers.isSelected() ||
           jsSettings.IMPORT_SORT_MODULE_NAME != mySortModuleName.isSelected() ||
           jsSettings.USE_PATH_MAPPING != myPathMappingBox.getSelectedItem() ||
           jsSettings.isUseExplicitJSExtension() != getUseExplicitJSExtensionCheckboxValue() ||
           !StringUtil.equals(getBannedListString(jsSettings), myBlacklistImports.getText());
  }

  /**
   * Writes every control back into the custom settings object that getCustomJSSettings picks,
   * overwriting the previous values.
   */
  public void apply(@NotNull final CodeStyleSettings commonSettings) {
    final JSApplicationSettings appSettings = JSApplicationSettings.getInstance();
    final JSCodeStyleSettings jsSettings = getCustomJSSettings(commonSettings);
    applyUseNodeModulesResolution(jsSettings, myUseNodeModulesResolutionImports.isSelected());
    applyUseAbsolutePath(jsSettings, myUseAbsolutePathJBCheckBox.isSelected());
    applyMergeImports(appSettings, jsSettings, myMergeImports.isSelected());
    jsSettings.setUseExplicitJSExtension(getUseExplicitJSExtensionCheckboxValue());

    jsSettings.IMPORT_SORT_MEMBERS = mySortMembers.isSelected();
    jsSettings.IMPORT_SORT_MODULE_NAME = mySortModuleName.isSelected();

    // A null selection fails the instanceof check and leaves USE_PATH_MAPPING as it was.
    final Object item = myPathMappingBox.getSelectedItem();
    if (item instanceof JSCodeStyleSettings.PathMappingOption) {
      jsSettings.USE_PATH_MAPPING = (JSCodeStyleSettings.PathMappingOption)item;
    }

    applyBlacklist(jsSettings, myBlacklistImports.getText());
  }

  /**
   * Together with the setter below, this is a hook that lets subclasses map the explicit-extension
   * setting onto the checkbox differently.
   */
  protected boolean getUseExplicitJSExtensionCheckboxValue() {
    return myUseExplicitJSExtension.isSelected();
  }

  protected void setUseExplicitJSExtensionCheckboxValue(boolean value) {
    myUseExplicitJSExtension.setSelected(value);
  }

  /**
   * Reads the same values that apply writes, so an apply followed by a reset leaves the controls
   * as they were.
   */
  public void reset(@NotNull final CodeStyleSettings commonSettings) {
    final JSApplicationSettings appSettings = JSApplicationSettings.getInstance();
    final JSCodeStyleSettings jsSettings = getCustomJSSettings(commonSettings);

    myUseNodeModulesResolutionImports.setSelected(getUseNodeModulesResolution(jsSettings));
    myUseAbsolutePathJBCheckBox.setSelected(getUseAbsolutePath(jsSettings));
    myMergeImports.setSelected(getMergeImports(appSettings, jsSettings));
    mySortMembers.setSelected(jsSettings.IMPORT_SORT_MEMBERS);
    mySortModuleName.setSelected(jsSettings.IMPORT_SORT_MODULE_NAME);

    myBlacklistImports.setText(getBannedListString(jsSettings));
    myPathMappingBox.setSelectedItem(jsSettings.USE_PATH_MAPPING);
    setUseExplicitJSExtensionCheckboxValue(jsSettings.isUseExplicitJSExtension());
  }

  /**
   * Example: if the application setting is true and the box is ticked, GLOBAL is stored, so the
   * value follows later application changes. If the box is unticked, FALSE is stored.
   */
  private static void applyMergeImports(@NotNull final JSApplicationSettings appSettings, @NotNull final JSCodeStyleSettings jsSettings, boolean value) {
    if (appSettings.isMergeImports() == value){
      jsSettings.IMPORT_MERGE_MEMBERS = JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL;
      return;
    }
    jsSettings.IMPORT_MERGE_MEMBERS = value ? JSCodeStyleSettings.BooleanWithGlobalOption.TRUE : JSCodeStyleSettings.BooleanWithGlobalOption.FALSE;
  }

  @NotNull
  protected String getAbsolutePathCheckboxTitle() {
    return JSBundle.message("javascript.import.options.use.resource.root");
  }

  /**
   * GLOBAL defers to the application-wide flag. Otherwise only TRUE reads as selected.
   */
  private static boolean getMergeImports(@NotNull final JSApplicationSettings appSettings, @NotNull final JSCodeStyleSettings jsSettings) {
    final JSCodeStyleSettings.BooleanWithGlobalOption value = jsSettings.IMPORT_MERGE_MEMBERS;
    return (value == JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL)?
           appSettings.isMergeImports() :
           value == JSCodeStyleSettings.BooleanWithGlobalOption.TRUE;
  }

  @NotNull
  protected JSCodeStyleSettings getCustomJSSettings(@NotNull final CodeStyleSettings commonSettings) {
    return commonSettings.getCustomSettings(mySettingsClass);
  }

  /**
   * Same resolution as getMergeImports, but against isUseAbsoluteConfigPath of the appSettings
   * field.
   */
  private boolean getUseAbsolutePath(@NotNull JSCodeStyleSettings jsSettings) {
    final JSCodeStyleSettings.BooleanWithGlobalOption value = jsSettings.IMPORT_PREFER_ABSOLUTE_PATH;
    return value == JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL ?
           appSettings.isUseAbsoluteConfigPath() :
           value == JSCodeStyleSettings.BooleanWithGlobalOption.TRUE;
  }

  /**
   * Stores GLOBAL when the box matches the application setting. Otherwise it stores an explicit
   * TRUE or FALSE, mirroring applyMergeImports.
   */
  private void applyUseAbsolutePath(@NotNull JSCodeStyleSettings jsSettings, boolean value) {
    if (appSettings.isUseAbsoluteConfigPath() == value) {
      jsSettings.IMPORT_PREFER_ABSOLUTE_PATH = JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL;
      return;
    }
    jsSettings.IMPORT_PREFER_ABSOLUTE_PATH = value
                                             ? JSCodeStyleSettings.BooleanWithGlobalOption.TRUE
                                             : JSCodeStyleSettings.BooleanWithGlobalOption.FALSE;
  }

  /**
   * Only TRUE counts as selected, so a stored GLOBAL shows as unticked. After the next apply it
   * becomes FALSE, because applyUseNodeModulesResolution never writes GLOBAL.
   */
  protected boolean getUseNodeModulesResolution(@NotNull JSCodeStyleSettings jsSettings) {
    return jsSettings.IMPORT_USE_NODE_RESOLUTION == JSCodeStyleSettings.BooleanWithGlobalOption.TRUE;
  }

  protected void applyUseNodeModulesResolution(@NotNull JSCodeStyleSettings jsSettings, boolean value) {
    jsSettings.IMPORT_USE_NODE_RESOLUTION = (value ? JSCodeStyleSettings.BooleanWithGlobalOption.TRUE : JSCodeStyleSettings.BooleanWithGlobalOption.FALSE);
  }

  /**
   * Attaches a list-editing dialog to the browse button. Its add action asks for one entry through
   * an input dialog, which returns null when cancelled.
   */
  protected static void customizeField(TextFieldWithBrowseButton uiField) {
    ListItemsDialogWrapper.installListItemsDialogForTextField(uiField, () -> new ListItemsDialogWrapper(JSBundle.message("typescript.import.options.blacklist.change.button")) {
      @Override
      protected String createAddItemDialog() {
       return Messages.showInputDialog(JSBundle.message("typescript.import.options.blacklist.change.dialog.text"),
                                 JSBundle.message("typescript.import.options.blacklist.change.dialog.title"), Messages.getQuestionIcon());
      }
    });

  }

  /**
   * Both reset and isModified read the banned list through this method, so the text field and the
   * comparison always use the same stored form.
   */
  protected static String getBannedListString(@NotNull final JSCodeStyleSettings jsSettings) {
    return jsSettings.BLACKLIST_IMPORTS;
  }

  /**
   * Trims surrounding whitespace and turns a null input into an empty string, so BLACKLIST_IMPORTS
   * never becomes null through this path.
   */
  protected static void applyBlacklist(@NotNull final JSCodeStyleSettings jsSettings,
                                     @Nullable final String input) {
    jsSettings.BLACKLIST_IMPORTS = StringUtil.notNullize(StringUtil.trim(input));
  }

  // Builds the form layout: a scroll pane holding the general and sort option panels
  private void setupUi() {
    myWholePanel = new JPanel();
    // One cell with no insets holds the scroll pane that fills the root.
    myWholePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    JScrollPane scrollPane = new JBScrollPane();
    myWholePanel.add(scrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JPanel contentPanel = new JPanel();
    // Three rows and two columns with a 10-pixel margin. Rows 0 and 1 hold the option panels, and
    // row 2 holds the spacers.
    contentPanel.setLayout(new GridLayoutManager(3, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
    scrollPane.setViewportView(contentPanel);
    myGeneralPanel = new JPanel();
    myGeneralPanel.setLayout(new BorderLayout(-1, -1));
    // Both option panels span the two columns. The fill hooks later put their content in the NORTH
    // slot of each panel.
    contentPanel.add(myGeneralPanel, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    mySortOptionsPanel = new JPanel();
    mySortOptionsPanel.setLayout(new BorderLayout(-1, -1));
    contentPanel.add(mySortOptionsPanel, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    // These spacers take up leftover space in the last row, so the option panels stay at the top
    // when the view is larger than their content.
    contentPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    contentPanel.add(new Spacer(), new GridConstraints(2, 1, 1, 1, 0, 1, 6, 1, null, null, null));
  }

  /**
   * Returns the root without the extra wrapper that getPanel adds, so the two can't both hold it
   * as a child at the same time.
   */
  public JComponent getRootComponent() {
    return myWholePanel;
  }
}
