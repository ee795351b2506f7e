/*
 * Offers built-in npm commands as Run Anything entries and runs a chosen one as an npm run
 * configuration. getValues builds one NpmCommandAction per distinct CLI option for the project's
 * package manager, and getCommand turns each action into the text shown and matched by
 * findMatchingValue. When an action runs, it builds a run configuration for the first package.json
 * the project knows of. Prefix checks, help title and help icon are taken from a shared
 * NpmScriptRunAnythingProvider.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.ide.actions.runAnything.RunAnythingAction;
import com.intellij.ide.actions.runAnything.activity.RunAnythingAnActionProvider;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmConfigurationType;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfigurationProducer;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmCommandRunAnythingProvider extends RunAnythingAnActionProvider<NpmCommandRunAnythingProvider.NpmCommandAction> {
  /**
   * Shared script provider that supplies the command prefix and the help group title and icon, so
   * both providers present the same way.
   */
  private static final NpmScriptRunAnythingProvider INSTANCE = new NpmScriptRunAnythingProvider();
  /**
   * Commands listed ahead of all others; the LinkedHashMap in getValues keeps this first-insertion
   * order in the result.
   */
  private static final List<NpmCommand> PREFERRED_COMMANDS =
    Arrays.asList(NpmCommand.INSTALL, NpmCommand.CI, NpmCommand.UPDATE, NpmCommand.TEST, NpmCommand.PUBLISH);

  @Nullable
  @Override
  public NpmCommandAction findMatchingValue(@NotNull DataContext dataContext, @NotNull String pattern) {
    // Picks the first offered command whose presentable text equals the typed pattern exactly.
    return getValues(dataContext, pattern).stream()
      .filter(value -> getCommand(value).equals(pattern))
      .findFirst()
      .orElse(null);
  }

  @NotNull
  @Override
  public Collection<NpmCommandAction> getValues(@NotNull DataContext dataContext, @NotNull String pattern) {
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) return Collections.emptyList();
    // Patterns without the script provider's command prefix yield nothing, so findMatchingValue
    // also returns null for them.
    if (!pattern.startsWith(INSTANCE.getCommandPrefix(project))) return Collections.emptyList();

    NodePackageRef npmPkgRef = NpmManager.getInstance(project).getPackageRef();

    // Preferred commands appear twice in this list, once here and once from values(); the
    // duplicate key check below absorbs the second copy.
    List<NpmCommand> commands = new ArrayList<>(PREFERRED_COMMANDS);
    commands.addAll(Arrays.asList(NpmCommand.values()));
    // List.remove drops only the first match, but RUN_SCRIPT is not preferred and enum values are
    // unique, so this removes it entirely.
    commands.remove(NpmCommand.RUN_SCRIPT);

    Map<String, NpmCommandAction> result = new LinkedHashMap<>();
    // Yarn-like package refs can map a command to a different CLI option, so keys depend on this
    // flag.
    boolean yarn = NpmUtil.isYarnAlikePackageRef(npmPkgRef);
    for (NpmCommand command : commands) {
      String cliOption = command.getCliOption(yarn);
      // Keeps the first command seen for each CLI option, unless a later command's lower-cased
      // enum name equals the option. For example, if A and B both map to option "b", B replaces A.
      // The entry keeps A's position because put on an existing key does not reorder.
      if (!result.containsKey(cliOption) || StringUtil.toLowerCase(command.name()).equals(cliOption)) {
        result.put(cliOption, new NpmCommandAction(command, npmPkgRef));
      }
    }
    return result.values();
  }

  @NotNull
  @Override
  public String getCommand(@NotNull NpmCommandAction value) {
    // Text depends on both the package ref and the command, so the same command may read
    // differently under npm and yarn.
    return NpmManager.getNpmCommandPresentableText(value.myNpmPkgRef, value.myCommand);
  }

  @Nullable
  @Override
  public String getCompletionGroupTitle() {
    return "npm";
  }

  @Nullable
  @Override
  public String getHelpGroupTitle() {
    return INSTANCE.getHelpGroupTitle();
  }

  @Nullable
  @Override
  public Icon getHelpIcon() {
    return INSTANCE.getHelpIcon();
  }

  /**
   * One runnable npm command bound to the package ref that was current when getValues built it.
   * Text and description are null; only the icon is set, chosen by whether the ref is yarn-like.
   */
  static class NpmCommandAction extends DumbAwareAction {
    private final NpmCommand myCommand;
    private final NodePackageRef myNpmPkgRef;

    private NpmCommandAction(@NotNull NpmCommand command, @NotNull NodePackageRef npmPkgRef) {
      super(null, null, NpmScriptRunAnythingProvider.getIcon(NpmUtil.isYarnAlikePackageRef(npmPkgRef)));
      myCommand = command;
      myNpmPkgRef = npmPkgRef;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      Executor executor = e.getDataContext().getData(RunAnythingAction.EXECUTOR_KEY);
      // Falls back to the default Run executor when Run Anything supplied none, for example on a
      // plain run rather than a debug run.
      executor = ObjectUtils.notNull(executor, DefaultRunExecutor.getRunExecutorInstance());
      Project project = e.getProject();
      if (project == null) return;
      RunManager runManager = RunManager.getInstance(project);
      // The empty name is replaced by setUniqueNameIfNeeded below.
      RunnerAndConfigurationSettings configuration = runManager.createConfiguration("", NpmConfigurationType.getInstance());
      NpmRunConfiguration runConfiguration = ObjectUtils.tryCast(configuration.getConfiguration(), NpmRunConfiguration.class);
      if (runConfiguration == null) return;
      // Only the first build file is used. With no package.json known, the action silently does
      // nothing.
      VirtualFile packageJson = ContainerUtil.getFirstItem(PackageJsonFileManager.getInstance(project).getBuildfiles());
      if (packageJson == null) return;
      NpmRunConfigurationProducer.setupConfigurationFromSettings(runConfiguration, runConfiguration
        .getRunSettings()
        .toBuilder()
        .setPackageJsonPath(packageJson.getPath())
        .setCommand(myCommand)
        .build());
      // Must follow setup so the generated name can reflect the configured command and
      // package.json.
      runManager.setUniqueNameIfNeeded(configuration);
      ExecutionEnvironmentBuilder builder = ExecutionEnvironmentBuilder.createOrNull(executor, configuration);
      if (builder == null) return;

      // Restarts rather than starts, so a running session of the same profile is replaced.
      ExecutionManager.getInstance(project).restartRunProfile(builder.build());
    }
  }
}
