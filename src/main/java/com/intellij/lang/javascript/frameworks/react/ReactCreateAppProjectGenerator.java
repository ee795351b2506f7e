/*
 * Plugs create-react-app into the npm-based project generator. The wizard peer turns an optional
 * scripts version and a TypeScript checkbox into extra command-line arguments and stores them on
 * the settings under a key. generatorArgs later appends those arguments after the target-directory
 * argument and runs the package's index.js. After installation, a debug and an npm "start" run
 * configuration are created off the calling thread, and the module excludes its build folder and
 * switches the project to JSX. Project paths whose last segment fails npm package-name validation
 * are rejected.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.execution.filters.Filter;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.javascript.CreateRunConfigurationUtil;
import com.intellij.javascript.nodejs.packages.NodePackageUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator;
import com.intellij.lang.javascript.boilerplate.NpxPackageDescriptor;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.TextFieldWithStoredHistory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.UIUtil;

import icons.JavaScriptLanguageIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ReactCreateAppProjectGenerator extends NpmPackageProjectGenerator {

  /**
   * Carries the argument array built in the peer's getSettings over to the three-argument
   * generatorArgs, for example {"--scripts-version", "3.0.0", "--typescript"}.
   */
  private static final Key<String[]> ARGUMENTS = Key.create("create.react.app.scripts.version");

  private static final String PACKAGE_NAME = "create-react-app";

  @Override
  @NotNull
  protected Runnable postInstall(@NotNull final Project project,
                                 @NotNull final VirtualFile baseDir,
                                 File workingDir) {
    // The returned runnable moves all work to a pooled thread; the inherited post-install step
    // runs to completion first, and only then are the run configurations added.
    return () -> {
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        super.postInstall(project, baseDir, workingDir).run();
        CreateRunConfigurationUtil.debugConfiguration(project, 3000);
        CreateRunConfigurationUtil.npmConfiguration(project, "start");
      });
    };
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return "React App";
  }

  public String getDescription() {
    return "<a href=\"https://github.com/facebookincubator/create-react-app\">Create React App</a> is a new officially " +
           "supported way to create single-page React applications. " +
           "It offers a modern build setup with no configuration.";
  }

  @NotNull
  @Override
  protected Filter[] filters(@NotNull Project project, @NotNull VirtualFile baseDir) {
    return Filter.EMPTY_ARRAY;
  }

  @NotNull
  @Override
  protected String executable(@NotNull NodePackage pkg) {
    // The package directory is joined with the platform separator, so the generator runs that
    // package's index.js directly.
    return pkg.getSystemDependentPath() + File.separator + "index.js";
  }

  @NotNull
  @Override
  protected String[] generatorArgs(@NotNull Project project, @NotNull VirtualFile baseDir) {
    // The settings-less overload adds no arguments; the overload below is the one that forwards
    // the wizard options.
    return ArrayUtilRt.EMPTY_STRING_ARRAY;
  }

  @NotNull
  @Override
  protected String[] generatorArgs(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull Settings settings) {
    // When generating in a temporary directory the tool gets the base directory's name so its
    // output folder carries that name; otherwise "." targets the working directory. Example:
    // baseDir "my-app" with TypeScript checked in temp mode yields {"my-app", "--typescript"}.
    final String[] args = { generateInTemp() ? baseDir.getName() : "." };
    final String[] scriptsTypescript = settings.getUserData(ARGUMENTS);
    return ArrayUtil.mergeArrays(args, scriptsTypescript);
  }

  @Override
  protected void customizeModule(@NotNull final VirtualFile baseDir, final ContentEntry entry) {
    // Keeps the generated build output out of the project's indexed content.
    entry.addExcludeFolder(baseDir.getUrl() + "/build");
    final Project project = entry.getRootModel().getModule().getProject();
    JSRootConfiguration.getInstance(project).storeLanguageLevelAndUpdateCaches(JSLanguageLevel.JSX);
  }

  @Override
  protected String validateProjectPath(@NotNull String path) {
    // The folder name is checked as an npm package name before the inherited path checks, and its
    // error takes precedence.
    final String error = NodePackageUtil.validateNpmPackageName(PathUtil.getFileName(path));
    if (error != null) {
      return error;
    }
    return super.validateProjectPath(path);
  }

  @NotNull
  @Override
  protected String packageName() {
    return PACKAGE_NAME;
  }

  @NotNull
  @Override
  protected String presentablePackageName() {
    // The ampersand marks the mnemonic letter in the label.
    return "create-react-&app:";
  }

  @NotNull
  @Override
  protected List<NpxPackageDescriptor.NpxCommand> getNpxCommands() {
    return Collections.singletonList(new NpxPackageDescriptor.NpxCommand(PACKAGE_NAME, PACKAGE_NAME));
  }

  public Icon getIcon() {
    return JavaScriptLanguageIcons.Logos.Jsx_16;
  }

  @NotNull
  @Override
  public WebProjectGenerator.GeneratorPeer<Settings> createPeer() {
    return new NpmPackageGeneratorPeer() {
      private TextFieldWithHistory scriptsVersion;
      private JBCheckBox typescript;

      @Override
      protected JPanel createPanel() {
        final JPanel panel = super.createPanel();
        // The history key persists previously entered versions across wizard runs.
        scriptsVersion = new TextFieldWithStoredHistory("create.react.app.scripts.version");
        LabeledComponent<TextFieldWithHistory> component =
          LabeledComponent.create(scriptsVersion, "Scripts &version");
        component.setLabelLocation("West");
        // Anchoring to the panel's first component aligns this label with the labels above it.
        component.setAnchor((JComponent) panel.getComponent(0));
        panel.add(component);
        typescript = new JBCheckBox(UIUtil.replaceMnemonicAmpersand("Create &TypeScript project"));
        panel.add(typescript);
        return panel;
      }

      @Override
      public void buildUI(@NotNull SettingsStep settingsStep) {
        super.buildUI(settingsStep);
        // Relies on scriptsVersion and typescript already having been created by createPanel.
        settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand("Scripts &version"), scriptsVersion);
        settingsStep.addSettingsComponent(typescript);
      }

      @NotNull
      @Override
      public Settings getSettings() {
        final Settings settings = super.getSettings();
        final String text = scriptsVersion.getText();
        // Capacity three covers the most this method adds: the version flag, its value and the
        // TypeScript flag.
        final List<String> args = new ArrayList<>(3);
        if (!StringUtil.isEmptyOrSpaces(text)) {
          args.add("--scripts-version");
          args.add(text);
        }
        if (typescript.isSelected()) {
          args.add("--typescript");
        }
        // An array is stored even when empty: a blank version with the box unchecked gives no
        // extra arguments, while "3.0.0" with the box checked gives --scripts-version 3.0.0
        // --typescript.
        settings.putUserData(ARGUMENTS, ArrayUtilRt.toStringArray(args));
        if (!StringUtil.isEmptyOrSpaces(text)) {
          // Only non-blank versions are remembered in the field's history.
          scriptsVersion.addCurrentTextToHistory();
        }
        return settings;
      }
    };
  }
}
