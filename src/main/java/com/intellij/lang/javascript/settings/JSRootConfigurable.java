/*
 * Settings page for a project's JavaScript language level and Flow options, run by the IDE's
 * configurable lifecycle. createComponent builds a JSRootConfigurationPanel on first use through
 * getMainPanel. reset copies the stored level and the raw Flow settings into that panel,
 * isModified compares them back, and apply writes the Flow settings before it stores the language
 * level. disposeUIResources drops the panel, so isModified, apply, reset and the search callback
 * all rely on createComponent having run since the last dispose.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.flow.FlowJSServerManager;
import com.intellij.lang.javascript.flow.FlowJSServerService;
import com.intellij.lang.javascript.flow.FlowJSSettings;
import com.intellij.lang.javascript.flow.FlowJSSettingsManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRootConfigurable implements SearchableConfigurable {
  public static final String ID = "Settings.JavaScript";

  private JSRootConfigurationPanel myMainPanel;
  private final JSRootConfiguration myRootConfiguration;
  private final Project myProject;

  public JSRootConfigurable(@NotNull Project project) {
    myRootConfiguration = JSRootConfiguration.getInstance(project);
    myProject = project;
  }

  @Nls
  public String getDisplayName() {
    return JSBundle.message("settings.javascript.root.configurable.name");
  }

  public String getHelpTopic() {
    return getId();
  }

  public JComponent createComponent() {
    return getMainPanel();
  }

  public boolean isModified() {
    JSLanguageLevel level = myRootConfiguration.getStoredLanguageLevel();
    JSLanguageLevel panelLevel = myMainPanel.getLanguageLevel();
    // A null stored level counts as DEFAULT, so a panel showing DEFAULT with nothing stored is not
    // a change. Flow settings are compared with equals against the manager's raw settings.
    return level == null && !panelLevel.equals(JSLanguageLevel.DEFAULT) ||
           level != null && !panelLevel.equals(level) ||
           !myMainPanel.getFlowPanel().getFlowSettings().equals(FlowJSSettingsManager.getInstance(myProject).getRawSettings());
  }

  public void apply() throws ConfigurationException {
    JSLanguageLevel newLanguageLevel = myMainPanel.getLanguageLevel();
    // Flow settings go first because applyFlowSettings reads
    // myRootConfiguration.getLanguageLevel() as the old level. Storing the new level first would
    // make old and new look equal. If the server check throws, the level is not stored either.
    applyFlowSettings(newLanguageLevel);
    myRootConfiguration.storeLanguageLevelAndUpdateCaches(newLanguageLevel);
  }

  private void applyFlowSettings(JSLanguageLevel newLanguageLevel) throws ConfigurationException {
    FlowJSSettings flowSettings = myMainPanel.getFlowPanel().getFlowSettings();
    // For the default project only the raw settings are stored: there is no server check, no
    // termination and no analyzer restart.
    if (myProject.isDefault()) {
      FlowJSSettingsManager.getInstance(myProject).setRawSettings(flowSettings);
    }
    else {
      final FlowJSSettings oldSettings = FlowJSSettingsManager.getInstance(myProject).getRawSettings();
      // The server is checked only when the new level is FLOW, an executable is set and type
      // checking is on.
      final boolean serviceEnabled =
        newLanguageLevel == JSLanguageLevel.FLOW &&
        flowSettings.getFlowExecutable() != null &&
        flowSettings.isTypeCheckingEnabled();

      if (serviceEnabled) {
        final String error = FlowJSServerService.isFlowServerAvailable(flowSettings.getFlowExecutable(), myProject);
        // A non-null error string aborts apply before any setting is written.
        if (error != null) {
          throw new ConfigurationException(JSBundle.message("js.flow.enable.flow.service.error.message", error));
        }
      }
      // A running server may be kept only if the level was FLOW and stays FLOW, and both the
      // executable path and the type-checking flag are unchanged. For example, changing the path
      // while on FLOW makes this false, so every server is terminated.
      final boolean mayKeepRunningServer =
        newLanguageLevel == JSLanguageLevel.FLOW &&
        newLanguageLevel == myRootConfiguration.getLanguageLevel() &&
        StringUtil.equals(oldSettings.getFlowExecutablePath(), flowSettings.getFlowExecutablePath()) &&
        oldSettings.isTypeCheckingEnabled() == flowSettings.isTypeCheckingEnabled();

      // Storing the settings and terminating the servers happen inside one write action.
      WriteAction.run(() -> {
        FlowJSSettingsManager.getInstance(myProject).setRawSettings(flowSettings);
        // for these settings, the flow server must restart (if running)
        if (!mayKeepRunningServer) {
          // terminate all services, even if flow is currently disabled
          for (FlowJSServerService service : FlowJSServerManager.getInstance(myProject).getAllServers()) {
            service.terminateStartedProcess(true);
          }
        }
      });
      // The level has not been stored yet, so this tests whether Flow was in use before or after
      // the change.
      if (newLanguageLevel == JSLanguageLevel.FLOW ||
          myRootConfiguration.getLanguageLevel() == JSLanguageLevel.FLOW) {
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }
    }
  }

  public void reset() {
    JSLanguageLevel languageLevel = myRootConfiguration.getStoredLanguageLevel();
    // This uses the same null-to-DEFAULT rule as isModified, so a fresh reset reports no
    // modification.
    if (languageLevel == null) {
      languageLevel = JSLanguageLevel.DEFAULT;
    }
    myMainPanel.setLanguageLevel(languageLevel);
    final FlowJSSettings settings = FlowJSSettingsManager.getInstance(myProject).getRawSettings();
    myMainPanel.getFlowPanel().setFlowSettings(settings);
  }

  public void disposeUIResources() {
    // The next getMainPanel call builds a new panel.
    myMainPanel = null;
  }

  @NotNull
  public JPanel getMainPanel() {
    if (myMainPanel == null) {
      myMainPanel = new JSRootConfigurationPanel(myProject);
    }
    return myMainPanel.getPanel();
  }

  @NotNull
  public String getId() {
    return ID;
  }

  @Override
  @Nullable
  public Runnable enableSearch(String option) {
    // The runnable opens the language combo popup when the search text contains "flow" in any
    // letter case and the panel is on screen. It dereferences myMainPanel, so the panel must exist
    // when the runnable runs.
    return () -> {
      if (option != null && StringUtil.containsIgnoreCase(option, "flow") && myMainPanel.getPanel().isShowing()) {
        myMainPanel.myJSLanguageVersion.showPopup();
      }
    };
  }
}
