// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.projectView;

import org.jetbrains.annotations.NotNull;

public interface ProjectViewNestingRulesProvider {
  void addFileNestingRules(@NotNull Consumer consumer);

  interface Consumer {
    void addNestingRule(@NotNull String parentFileSuffix, @NotNull String childFileSuffix);
  }
}
