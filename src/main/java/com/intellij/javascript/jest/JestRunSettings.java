/*
 * Immutable value holding all settings of a Jest run configuration; its constructor is private, so
 * instances come only from a Builder. builder() starts from defaults: the project interpreter ref,
 * DEFAULT environment data, scope ALL, empty strings and no names. toBuilder() copies an existing
 * instance for modification. build() converts the three paths to system-dependent form and stores
 * an unmodifiable copy of the test names. The string setters turn null into "", so the string
 * getters never return null; the Jest package is the one field the class declares nullable.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of a Jest run configuration, immutable: a changed copy is made with {@link #toBuilder()}. The paths
 * are kept system-dependent; an unset path is "".
 */
public final class JestRunSettings {
  @NotNull private final String myConfigFilePath;
  @NotNull private final NodeJsInterpreterRef myInterpreterRef;
  @NotNull private final String myNodeOptions;
  @Nullable private final NodePackage myJestPackage;
  @NotNull private final String myWorkingDir;
  @NotNull private final String myJestOptions;
  @NotNull private final EnvironmentVariablesData myEnvData;
  @NotNull private final JestScopeKind myScopeKind;
  @NotNull private final String myTestFilePath;
  @NotNull private final List<String> myTestNames;

  private JestRunSettings(@NotNull Builder builder) {
    // Converting here means a path set with either separator style gives the same stored value,
    // e.g. on Windows "C:/app/jest.config.js" becomes "C:\app\jest.config.js".
    myConfigFilePath = FileUtil.toSystemDependentName(builder.myConfigFilePath);
    myInterpreterRef = builder.myInterpreterRef;
    myNodeOptions = builder.myNodeOptions;
    myJestPackage = builder.myJestPackage;
    myWorkingDir = FileUtil.toSystemDependentName(builder.myWorkingDir);
    myJestOptions = builder.myJestOptions;
    myEnvData = builder.myEnvData;
    myScopeKind = builder.myScopeKind;
    myTestFilePath = FileUtil.toSystemDependentName(builder.myTestFilePath);
    // Thanks to the copy, later changes to the list passed to setTestNames do not reach this
    // instance.
    myTestNames = Collections.unmodifiableList(new ArrayList<>(builder.myTestNames));
  }

  @NotNull
  public static Builder builder() {
    return new Builder();
  }

  @NotNull
  public Builder toBuilder() {
    return new Builder(this);
  }

  @NotNull
  public String getConfigFileSystemDependentPath() {
    return myConfigFilePath;
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  @NotNull
  public String getNodeOptions() {
    return myNodeOptions;
  }

  /**
   * @return null when the package is not chosen yet (it is detected at the first use)
   */
  @Nullable
  public NodePackage getJestPackage() {
    return myJestPackage;
  }

  @NotNull
  public String getWorkingDirSystemDependentPath() {
    return myWorkingDir;
  }

  @NotNull
  public String getJestOptions() {
    return myJestOptions;
  }

  @NotNull
  public EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  @NotNull
  public JestScopeKind getScopeKind() {
    return myScopeKind;
  }

  @NotNull
  public String getTestFileSystemDependentPath() {
    return myTestFilePath;
  }

  /**
   * The names of the suites (and of the test, for the scope of a test), outermost first.
   */
  @NotNull
  public List<String> getTestNames() {
    return myTestNames;
  }

  public static final class Builder {
    private String myConfigFilePath = "";
    private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
    private String myNodeOptions = "";
    /**
     * Stays null until setJestPackage is called; null means no package has been chosen.
     */
    private NodePackage myJestPackage;
    private String myWorkingDir = "";
    private String myJestOptions = "";
    private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;
    private JestScopeKind myScopeKind = JestScopeKind.ALL;
    private String myTestFilePath = "";
    private List<String> myTestNames = Collections.emptyList();

    private Builder() {
    }

    /**
     * Fields are copied as stored, so the paths are already system-dependent and the names list is
     * the unmodifiable one; build() copies it again.
     */
    private Builder(@NotNull JestRunSettings settings) {
      myConfigFilePath = settings.myConfigFilePath;
      myInterpreterRef = settings.myInterpreterRef;
      myNodeOptions = settings.myNodeOptions;
      myJestPackage = settings.myJestPackage;
      myWorkingDir = settings.myWorkingDir;
      myJestOptions = settings.myJestOptions;
      myEnvData = settings.myEnvData;
      myScopeKind = settings.myScopeKind;
      myTestFilePath = settings.myTestFilePath;
      myTestNames = settings.myTestNames;
    }

    @NotNull
    public Builder setConfigFilePath(@Nullable String configFilePath) {
      // As with the other string setters, null is stored as "", the unset value.
      myConfigFilePath = StringUtil.notNullize(configFilePath);
      return this;
    }

    @NotNull
    public Builder setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
      myInterpreterRef = interpreterRef;
      return this;
    }

    @NotNull
    public Builder setNodeOptions(@Nullable String nodeOptions) {
      myNodeOptions = StringUtil.notNullize(nodeOptions);
      return this;
    }

    @NotNull
    public Builder setJestPackage(@Nullable NodePackage jestPackage) {
      myJestPackage = jestPackage;
      return this;
    }

    @NotNull
    public Builder setWorkingDir(@Nullable String workingDir) {
      myWorkingDir = StringUtil.notNullize(workingDir);
      return this;
    }

    @NotNull
    public Builder setJestOptions(@Nullable String jestOptions) {
      myJestOptions = StringUtil.notNullize(jestOptions);
      return this;
    }

    @NotNull
    public Builder setEnvData(@NotNull EnvironmentVariablesData envData) {
      myEnvData = envData;
      return this;
    }

    @NotNull
    public Builder setScopeKind(@NotNull JestScopeKind scopeKind) {
      myScopeKind = scopeKind;
      return this;
    }

    @NotNull
    public Builder setTestFilePath(@Nullable String testFilePath) {
      myTestFilePath = StringUtil.notNullize(testFilePath);
      return this;
    }

    @NotNull
    public Builder setTestNames(@NotNull List<String> testNames) {
      // The list is stored as given and only copied in build(), so changes made to it before
      // build() are seen.
      myTestNames = testNames;
      return this;
    }

    @NotNull
    public JestRunSettings build() {
      // Every call creates a new instance, so one builder can produce several settings objects.
      return new JestRunSettings(this);
    }
  }
}
