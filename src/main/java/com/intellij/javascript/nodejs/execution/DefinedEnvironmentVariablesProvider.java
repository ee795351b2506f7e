/*
 * Builds and caches one project-wide map of environment variables. Each run configuration that
 * carries an env map (common program parameters or npm) contributes its variables in run-manager
 * order, and the IDE process environment is added last. Each name keeps only its first value. The
 * constructor subscribes to run-manager events so that adding, changing or removing an env-bearing
 * configuration rebuilds the cache, while getEnvironment builds it lazily on first use.
 */
package com.intellij.javascript.nodejs.execution;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerListener;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;

import gnu.trove.THashSet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefinedEnvironmentVariablesProvider {
  private final RunManager myRunManager;
  /**
   * Null until first built; each rebuild assigns a fresh map, and volatile lets readers on any
   * thread see the latest one.
   */
  private volatile Map<String, String> myEnvironment;

  public DefinedEnvironmentVariablesProvider(@NotNull final Project project, @NotNull final RunManager runManager) {
    myRunManager = runManager;

    project.getMessageBus().connect().subscribe(RunManagerListener.TOPIC, new RunManagerListener() {
      @Override
      public void runConfigurationAdded(@NotNull RunnerAndConfigurationSettings settings) {
        onRunConfigurationChanged(settings);
      }

      @Override
      public void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings) {
        onRunConfigurationChanged(settings);
      }

      @Override
      public void runConfigurationRemoved(@NotNull RunnerAndConfigurationSettings settings) {
        onRunConfigurationChanged(settings);
      }
    });
  }

  private void onRunConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings) {
    // Resolves to the static overload; configuration types with no env map cannot change the
    // result, so no rebuild is done for them.
    if (getEnvironment(settings.getConfiguration()) != null) {
      myEnvironment = collectEnvironment();
    }
  }

  @NotNull
  public Map<String, String> getEnvironment() {
    Map<String, String> envs = myEnvironment;
    // Two threads arriving here together may each build a map; each stores its own, and the last
    // write stays.
    if (envs == null) {
      envs = collectEnvironment();
      myEnvironment = envs;
    }
    return envs;
  }

  @NotNull
  private Map<String, String> collectEnvironment() {
    EnvMerger envMerger = new EnvMerger();
    // Earlier configurations win: if config A sets NODE_ENV=dev and the system has NODE_ENV=prod,
    // the map holds dev.
    for (RunConfiguration configuration : myRunManager.getAllConfigurationsList()) {
      final Map<String, String> environment = getEnvironment(configuration);
      if (environment != null) {
        envMerger.addEnvsIfAbsent(environment);
      }
    }
    // The process environment only fills names no configuration defined.
    envMerger.addEnvsIfAbsent(EnvironmentUtil.getEnvironmentMap());
    return envMerger.myOrderedEnvs;
  }

  @Nullable
  private static Map<String, String> getEnvironment(@NotNull final RunConfiguration configuration) {
    // A configuration matching both types is read through CommonProgramRunConfigurationParameters,
    // since that check comes first.
    if (configuration instanceof CommonProgramRunConfigurationParameters) {
      return ((CommonProgramRunConfigurationParameters)configuration).getEnvs();
    }
    if (configuration instanceof NpmRunConfiguration) {
      return ((NpmRunConfiguration)configuration).getRunSettings().getEnvData().getEnvs();
    }
    return null;
  }

  @NotNull
  public static DefinedEnvironmentVariablesProvider getInstance(@NotNull final Project project) {
    return ServiceManager.getService(project, DefinedEnvironmentVariablesProvider.class);
  }

  // Keeps the first value seen for each variable name; names are case-insensitive on Windows.
  private static class EnvMerger {
    private final Set<String> myEnvNames;
    /**
     * Keys here are case-sensitive; only myEnvNames folds case, so a lookup must use the spelling
     * first seen.
     */
    private final LinkedHashMap<String, String> myOrderedEnvs = new LinkedHashMap<String, String>();

    private EnvMerger() {
      myEnvNames = new THashSet<String>(SystemInfo.isWindows ? CaseInsensitiveStringHashingStrategy.INSTANCE : ContainerUtil.canonicalStrategy());
    }

    private void addEnvsIfAbsent(@NotNull final Map<String, String> envs) {
      for (Map.Entry<String, String> entry : envs.entrySet()) {
        // Set.add returns false on a repeat, e.g. on Windows `Path` after `PATH` is skipped, and
        // `PATH` keeps its value and spelling.
        if (myEnvNames.add(entry.getKey())) {
          myOrderedEnvs.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }
}
