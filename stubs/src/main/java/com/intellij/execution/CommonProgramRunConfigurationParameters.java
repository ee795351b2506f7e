// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import java.util.Map;
import org.jetbrains.annotations.NotNull;

public interface CommonProgramRunConfigurationParameters {
  @NotNull
  Map<String, String> getEnvs();
}
