/*
 * Defines a Jest test run configuration whose settings object is replaced whole on each change,
 * written to and read from XML through JestUtil, checked by JestUtil, and turned into a
 * JestRunProfileState at launch. The Jest package is resolved lazily in getJestPackage: the
 * explicit setting is used first, then a direct dependency found from the settings' context file,
 * then the project-level package. The result is cached back into the settings. Template
 * configurations skip this lookup. Display names come from the scope kind, and a flag kept as user
 * data on the instance marks whether snapshots should be updated.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.JSRunProfileWithCompileBeforeLaunchOption;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.testFramework.PreferableRunConfiguration;
import com.intellij.javascript.testFramework.util.JsTestFqn;
import com.intellij.javascript.testing.JsTestRunConfigurationProducer;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JestRunConfiguration extends LocatableConfigurationBase
  implements NodeDebugRunConfiguration, PreferableRunConfiguration, JSRunProfileWithCompileBeforeLaunchOption {

  /**
   * Starts from an empty builder's defaults; every later change builds a new object through
   * toBuilder() instead of editing this one.
   */
  private JestRunSettings mySettings = JestRunSettings.builder().build();
  private static final Key<Boolean> WITH_UPDATE_SNAPSHOT = Key.create("WITH_UPDATE_SNAPSHOT");

  protected JestRunConfiguration(@NotNull Project project,
                                 @NotNull ConfigurationFactory factory,
                                 String name) {
    super(project, factory, name);
  }

  @NotNull
  public JestRunSettings getRunSettings() {
    return mySettings;
  }

  /**
   * For a template, an empty-path package is dropped to null so the template stores no package.
   * Any non-null package left is also pushed to the project-level package.
   */
  public void setRunSettings(@NotNull JestRunSettings settings) {
    NodePackage jestPackage = settings.getJestPackage();
    if (jestPackage != null && jestPackage.isEmptyPath()
        && RunManager.getInstance(getProject()).isTemplate(this)) {
      settings = settings.toBuilder().setJestPackage(null).build();
    }
    mySettings = settings;
    if (settings.getJestPackage() != null) {
      JestUtil.setJestPackage(getProject(), settings.getJestPackage());
    }
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new JestRunConfigurationEditor(getProject());
  }

  @Override
  public void readExternal(@NotNull Element element) throws InvalidDataException {
    super.readExternal(element);
    // Replaces the settings entirely, so a package cached earlier by getJestPackage is discarded.
    mySettings = JestUtil.readXml(element);
  }

  @Override
  public void writeExternal(@NotNull Element element) throws WriteExternalException {
    super.writeExternal(element);
    JestUtil.writeXml(element, mySettings);
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    JestUtil.checkRunConfiguration(this);
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment)
    throws ExecutionException {
    NodePackage jestPackage = getJestPackage();
    return new JestRunProfileState(this, environment, jestPackage);
  }

  @NotNull
  public NodePackage getJestPackage() {
    // Templates never resolve a package; a missing one becomes an empty-path NodePackage, so the
    // result is still non-null.
    if (RunManager.getInstance(getProject()).isTemplate(this)) {
      return ObjectUtils.notNull(mySettings.getJestPackage(), new NodePackage(""));
    }
    NodePackage pkg = mySettings.getJestPackage();
    if (pkg == null) {
      Project project = getProject();
      VirtualFile contextFile = JestUtil.findContextFile(mySettings);
      // An empty path means no direct dependency was found, so the project-level package is used;
      // a found package is stored as the project-level one.
      pkg = JestUtil.PKG_DESCRIPTOR.findFirstDirectDependencyPackage(project, null, contextFile);
      if (pkg.isEmptyPath()) {
        pkg = JestUtil.getJestPackage(project);
      }
      else {
        JestUtil.setJestPackage(project, pkg);
      }
      // Caches the resolved package so later calls skip the lookup; a getter that writes
      // mySettings.
      mySettings = mySettings.toBuilder().setJestPackage(pkg).build();
    }
    return pkg;
  }

  @Nullable
  @Override
  public String suggestedName() {
    // Reads the field once so every branch below sees the same settings object.
    JestRunSettings settings = mySettings;
    JestScopeKind scopeKind = settings.getScopeKind();
    // A file scope with path /a/b/sum.test.js is named "sum.test.js". Suite and test scopes use
    // the test-name path, then a config file name, and finally "All Tests".
    if (scopeKind == JestScopeKind.TEST_FILE) {
      return PathUtil.getFileName(settings.getTestFileSystemDependentPath());
    }
    if (scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      return JsTestFqn.getPresentableName(settings.getTestNames());
    }
    if (StringUtil.isNotEmpty(settings.getConfigFileSystemDependentPath())) {
      return PathUtil.getFileName(settings.getConfigFileSystemDependentPath());
    }
    return "All Tests";
  }

  @Nullable
  @Override
  public String getActionName() {
    JestScopeKind scopeKind = mySettings.getScopeKind();
    if (scopeKind == JestScopeKind.SUITE || scopeKind == JestScopeKind.TEST) {
      // Uses the last test name; a null last item becomes an empty string.
      return StringUtil.notNullize(ContainerUtil.getLastItem(mySettings.getTestNames()));
    }
    return super.getActionName();
  }

  @Override
  public boolean isPreferredOver(@NotNull RunConfiguration otherRc, @NotNull PsiElement sourceElement) {
    // Returns true for every other configuration and source element.
    return true;
  }

  @Override
  public void onNewConfigurationCreated() {
    // Only a blank or whitespace-only working directory is filled in; if no directory is guessed,
    // the settings stay unchanged.
    if (mySettings.getWorkingDirSystemDependentPath().trim().isEmpty()) {
      VirtualFile wd = JsTestRunConfigurationProducer.guessWorkingDirectory(getProject(), mySettings.getConfigFileSystemDependentPath());
      if (wd != null) {
        mySettings = mySettings.toBuilder().setWorkingDir(wd.getPath()).build();
      }
    }
  }

  public void setOptionUpdateSnapshot() {
    WITH_UPDATE_SNAPSHOT.set(this, true);
  }

  public boolean isOptionUpdateSnapshot() {
    // Comparing with Boolean.TRUE makes both an unset flag and false read as false.
    return WITH_UPDATE_SNAPSHOT.get(this) == Boolean.TRUE;
  }

  public void clearOptionUpdateSnapshot() {
    // Storing null removes the flag, so isOptionUpdateSnapshot returns false afterwards.
    WITH_UPDATE_SNAPSHOT.set(this, null);
  }

}
