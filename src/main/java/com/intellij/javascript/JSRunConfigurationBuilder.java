package com.intellij.javascript;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * Creates run configurations of one kind from a few options, for code that sets up a project (generators,
 * wizards) and knows the kind by its name only.
 */
public abstract class JSRunConfigurationBuilder<RC extends RunConfiguration> {
  protected final Project myProject;
  private final String myName;

  /**
   * The name is the name of the kind that getForName looks up. JSRunConfigurationBuilderBase also
   * uses it as the configuration name when the caller gives none.
   */
  protected JSRunConfigurationBuilder(@NotNull Project project, @NotNull String name) {
    myProject = project;
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /**
   * Creates a run configuration, or finds an equivalent existing one, and adds it to the project.
   *
   * @param baseDir    the directory the configuration works in, if it has one
   * @param configPath the configuration file the configuration runs (package.json, gulpfile.js ...), if it has one
   * @param options    the options of the kind, by the names the builder defines
   */
  @NotNull
  public abstract RunnerAndConfigurationSettings createRunConfiguration(@Nullable String name,
                                                                        @Nullable VirtualFile baseDir,
                                                                        @Nullable String configPath,
                                                                        @NotNull Map<String, Object> options);

  /**
   * @return the builder of the kind with the given name, or null if this plug-in has none
   */
  @Nullable
  public static JSRunConfigurationBuilder<?> getForName(@NotNull String name, @NotNull Project project) {
    // The npm kind is the only one known here, and every other name gives null, which callers must
    // handle.
    if (NpmRunConfigurationBuilder.NAME.equals(name)) {
      return new NpmRunConfigurationBuilder(project);
    }
    return null;
  }
}
