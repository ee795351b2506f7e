/*
 * Settings page for TypeScript compilation and the language service. createComponent builds a
 * UIHolder lazily, and that holder copies values between its widgets and
 * TypeScriptCompilerSettings, the node package wrapper, the external settings panel and the
 * deprecated settings panel. apply, reset and isModified all do nothing until the holder exists.
 * disposeUIResources drops the holder, so the next createComponent builds a fresh one. In a
 * non-default project, apply stores the settings and restarts the services inside one write
 * action, then refreshes editor notifications later.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.ide.util.scopeChooser.ScopeChooserCombo;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.typescript.TypeScriptSettings;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettingsTracker;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EditorNotifications;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigurable implements SearchableConfigurable {
  /**
   * The identifier returned by getId for this settings page.
   */
  public static final String TYPESCRIPT_CONFIG_ID = "settings.typescriptcompiler";

  @NotNull
  @Override
  public String getId() {
    return TYPESCRIPT_CONFIG_ID;
  }

  @Override
  @Nls
  public String getDisplayName() {
    return JSBundle.message("typescript.compiler.configurable.name");
  }

  @Override
  @Nullable
  public String getHelpTopic() {
    return "reference.settings.typescript";
  }

  @Override
  @Nullable
  public JComponent createComponent() {
    // Built only once. Repeated calls return the same panel until disposeUIResources clears the
    // holder.
    if (myUIHolder == null) {
      myUIHolder = new UIHolder();
    }
    return myUIHolder.myWrapperPanel;
  }

  @Override
  public void apply() throws ConfigurationException {
    // With no UI built there is nothing to save.
    if (myUIHolder == null) return;
    // The default project only stores values: it gets no service restart and no notification
    // refresh.
    if (myProject.isDefault()) {
      myUIHolder.apply();
      return;
    }
    // Storing and restarting share one write action, so the restarted services see the new
    // settings.
    WriteAction.run(() -> {
      myUIHolder.apply();
      TypeScriptCompilerService.restartServices(myProject);
    });
    // Runs later on the UI thread. The runnable expires with the project's disposed condition and
    // also returns early if the project is already disposed.
    ApplicationManager.getApplication().invokeLater(() -> {
                                                      if (myProject.isDisposed()) return;
                                                      EditorNotifications.getInstance(myProject).updateAllNotifications();
                                                    },
                                                    myProject.getDisposed());
  }

  @Override
  public void reset() {
    if (myUIHolder == null) return;

    myUIHolder.reset();
  }

  @Override
  public boolean isModified() {
    if (myUIHolder == null) return false;
    return myUIHolder.isModified();
  }

  @Override
  public void disposeUIResources() {
    if (myUIHolder == null) {
      return;
    }
    myUIHolder.dispose();
    // Clearing the holder turns reset, apply and isModified into no-ops, and makes createComponent
    // build a new UI next time.
    myUIHolder = null;
  }

  private final Project myProject;
  private final TypeScriptCompilerSettings myServiceSettings;
  private final TypeScriptSettings mySettings;

  /**
   * Assigned in the UIHolder constructor, so it stays null until createComponent runs for the
   * first time.
   */
  private TypeScriptDeprecatedSettingsPanel myDeprecatedSettingsPanel;

  public TypeScriptConfigurable(Project project) {
    super();
    myProject = project;
    myServiceSettings = TypeScriptCompilerSettings.getSettings(project);
    mySettings = TypeScriptSettings.getSettings(project);
  }

  /**
   * Set by createComponent and cleared by disposeUIResources, and every method checks it for null.
   */
  private volatile UIHolder myUIHolder;

  /**
   * Owns the Swing widgets. apply writes widget state into the settings, reset reads the settings
   * back into the widgets, and isModified compares the two.
   */
  private final class UIHolder {
    private final JPanel myServiceRelatedOptions;
    private final JCheckBox myEnableServiceForProjectsWithoutConfig;

    private final JBTextField myDefaultOptions;
    @SuppressWarnings("FieldCanBeLocal")
    private final NodeJsInterpreterField myNodeInterpreterTextField;
    private final JPanel myWrapperPanel;
    private ScopeChooserCombo myScopeChooserCombo;
    private JCheckBox myRecompileOnChanges;
    private final TypeScriptNodePackageWrapper myTypeScriptNodePackageWrapper;
    private final TypeScriptExternalSettingsPanel myExternalSettingsPanel;
    private final JBCheckBox myUseService;
    private final LabeledComponent<JBTextField> myDefaultOptionsComponent;

    /**
     * Order matters here. The interpreter field is created before the package wrapper, which takes
     * it as an argument. The deprecated panel is built before updateVisibility runs at the end.
     */
    private UIHolder() {
      FormBuilder mainFormBuilder = FormBuilder.createFormBuilder();

      myNodeInterpreterTextField = new NodeJsInterpreterField(myProject, false);
      // Starts at the project interpreter. reset later replaces this with the stored reference
      // name.
      myNodeInterpreterTextField.setInterpreterRef(NodeJsInterpreterRef.createProjectRef());
      mainFormBuilder.addLabeledComponent("&Node interpreter:", myNodeInterpreterTextField);

      myTypeScriptNodePackageWrapper = new TypeScriptNodePackageWrapper(myProject, myNodeInterpreterTextField, myServiceSettings);

      mainFormBuilder
        .addLabeledComponent(JSBundle.message("typescript.compiler.configurable.options.version"),
                             myTypeScriptNodePackageWrapper.getField());

      myUseService = new JBCheckBox(JSBundle.message("typescript.use.service.configurable.options.enable"));
      myUseService.setBorder(JBUI.Borders.empty());

      myEnableServiceForProjectsWithoutConfig =
        new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.enable.no.config"));
      myEnableServiceForProjectsWithoutConfig.setBorder(JBUI.Borders.empty());

      FormBuilder serviceNestedOptionsBuilder = FormBuilder.createFormBuilder();

      serviceNestedOptionsBuilder.addComponent(myEnableServiceForProjectsWithoutConfig);

      myExternalSettingsPanel = new TypeScriptExternalSettingsPanel(TypeScriptCompilerSettingsTracker.getAdditionalSettings(myProject),
                                                                    serviceNestedOptionsBuilder);

      // Places the recompile checkbox and the scope chooser after the external settings and before
      // the command-line options field.
      appendScopeAndRecompileOnChanges(serviceNestedOptionsBuilder);

      myDefaultOptions = new JBTextField();
      myDefaultOptionsComponent =
        LabeledComponent.create(myDefaultOptions, JSBundle.message("typescript.compiler.configurable.options.command.line"), "West");

      serviceNestedOptionsBuilder.addComponent(myDefaultOptionsComponent);

      myDeprecatedSettingsPanel = new TypeScriptDeprecatedSettingsPanel(myProject, myServiceSettings);
      myDeprecatedSettingsPanel.buildUIFor(serviceNestedOptionsBuilder);

      myServiceRelatedOptions = serviceNestedOptionsBuilder.getPanel();
      // The 25-pixel left indent shows these options as nested under the use-service checkbox.
      myServiceRelatedOptions.setBorder(JBUI.Borders.emptyLeft(25));

      JPanel compilerOptionsWrapper = new JPanel(new BorderLayout());
      compilerOptionsWrapper.add(myServiceRelatedOptions, BorderLayout.NORTH);

      // Every change to the checkbox re-enables or disables the nested options.
      myUseService.addChangeListener((el) -> updateVisibility());

      mainFormBuilder.addComponent(myUseService);
      mainFormBuilder.addComponent(compilerOptionsWrapper);

      myWrapperPanel = new JPanel(new BorderLayout());
      myWrapperPanel.add(mainFormBuilder.getPanel(), BorderLayout.NORTH);

      // Sets the enabled state from the checkbox's current value before any reset has loaded
      // stored values.
      updateVisibility();
    }

    /**
     * Enables or disables the whole nested panel recursively to match the checkbox. The deprecated
     * panel receives the opposite flag.
     */
    private void updateVisibility() {
      boolean isServiceEnabled = myUseService.isSelected();
      UIUtil.setEnabled(myServiceRelatedOptions, isServiceEnabled, true);
      myDeprecatedSettingsPanel.updateUI(!isServiceEnabled);
    }

    private void appendScopeAndRecompileOnChanges(FormBuilder parentBuilder) {
      myRecompileOnChanges = new JCheckBox(JSBundle.message("typescript.compiler.configurable.options.track.file.system"));
      myRecompileOnChanges.setBorder(JBUI.Borders.empty());
      parentBuilder.addComponent(myRecompileOnChanges);

      // The default project gets no scope chooser. The field stays null, and apply, reset,
      // isModified and dispose each check for that.
      if (!myProject.isDefault()) {
        myScopeChooserCombo = new ScopeChooserCombo();
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(myScopeChooserCombo, BorderLayout.WEST);
        wrapper.setBorder(JBUI.Borders.empty());
        wrapper.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
        parentBuilder.addLabeledComponent(JSBundle.message("typescript.compiler.configurable.options.scope"), wrapper);
      }
      else {
        myScopeChooserCombo = null;
      }
    }

    /**
     * The use-service flag is stored after the other service settings, and the deprecated panel is
     * applied last.
     */
    private void apply() throws ConfigurationException {
      myServiceSettings.setUseServiceForProjectsWithoutConfig(myEnableServiceForProjectsWithoutConfig.isSelected());
      myServiceSettings.setDefaultServiceOptions(myDefaultOptions.getText());
      myServiceSettings.setNodeInterpreterRefName(getNodeInterpreterRefNameForStore());
      if (myScopeChooserCombo != null) {
        String scopeName = myScopeChooserCombo.getSelectedScopeName();
        // An unselected scope is stored as DEFAULT_SCOPE instead of null.
        myServiceSettings.setScopeName(scopeName == null ? TypeScriptCompilerSettings.DEFAULT_SCOPE : scopeName);
      }
      myServiceSettings.setRecompileOnChanges(myRecompileOnChanges.isSelected());
      myTypeScriptNodePackageWrapper.apply();
      myExternalSettingsPanel.apply();

      myServiceSettings.setUseService(myUseService.isSelected());

      myDeprecatedSettingsPanel.apply();
    }

    /**
     * Loads every widget from the stored settings, then recomputes the enabled state, because
     * setting the checkbox alone is what triggers the listener.
     */
    private void reset() {
      myEnableServiceForProjectsWithoutConfig.setSelected(myServiceSettings.useServiceForProjectsWithoutConfig());
      myDefaultOptions.setText(myServiceSettings.getDefaultServiceOptions());
      setNodeInterpreterField(myNodeInterpreterTextField);
      myDeprecatedSettingsPanel.reset();
      myDefaultOptions.setText(myServiceSettings.getDefaultServiceOptions());

      if (myScopeChooserCombo != null) {
        // Fills the chooser and preselects the stored scope name.
        myScopeChooserCombo.init(myProject, false, false, myServiceSettings.getScopeName());
        myScopeChooserCombo.setUsageView(false);
        myScopeChooserCombo.setCurrentSelection(false);
      }
      myRecompileOnChanges.setSelected(myServiceSettings.isRecompileOnChanges());
      myTypeScriptNodePackageWrapper.reset();
      myUseService.setSelected(myServiceSettings.useService());
      myExternalSettingsPanel.reset();
      updateVisibility();
    }

    /**
     * Modified if any sub-panel reports a change or any widget differs from its stored value. Text
     * values are nullized first, so an empty field with stored null counts as unchanged: ""
     * becomes null, and null equals null.
     */
    private boolean isModified() {
      return myDeprecatedSettingsPanel.isModified() ||
             myExternalSettingsPanel.isModified() ||
             myUseService.isSelected() != myServiceSettings.useService() ||
             myEnableServiceForProjectsWithoutConfig.isSelected() !=
             myServiceSettings.useServiceForProjectsWithoutConfig() || myRecompileOnChanges.isSelected() !=
                                                                       myServiceSettings.isRecompileOnChanges() ||
             myTypeScriptNodePackageWrapper.isModified() ||
             !StringUtil.equals(StringUtil.nullize(myDefaultOptions.getText()),
                                myServiceSettings.getDefaultServiceOptions()) ||
             ((null != myScopeChooserCombo) &&
              !StringUtil.equals(myScopeChooserCombo.getSelectedScopeName(), myServiceSettings.getScopeName())) ||
             !StringUtil.equals(StringUtil.nullize(getNodeInterpreterRefNameForStore()),
                                myServiceSettings.getNodeInterpreterRefName());
    }

    /**
     * Rebuilds the field's interpreter reference from the stored name.
     */
    private void setNodeInterpreterField(NodeJsInterpreterField nodeInterpreterTextField) {
      nodeInterpreterTextField.setInterpreterRef(NodeJsInterpreterRef.create(myServiceSettings.getNodeInterpreterRefName()));
    }

    /**
     * Returns null for the project interpreter reference, so choosing it stores null instead of a
     * name. isModified compares against that same null form.
     */
    @Nullable
    private String getNodeInterpreterRefNameForStore() {
      final NodeJsInterpreterRef interpreterRef = myNodeInterpreterTextField.getInterpreterRef();
      return interpreterRef.isProjectRef() ? null : interpreterRef.getReferenceName();
    }

    /**
     * Only the scope chooser needs explicit disposal, and it is absent in the default project.
     */
    public void dispose() {
      final ScopeChooserCombo scopeChooserCombo = myScopeChooserCombo;
      if (scopeChooserCombo != null) {
        Disposer.dispose(scopeChooserCombo);
      }
    }
  }
}
