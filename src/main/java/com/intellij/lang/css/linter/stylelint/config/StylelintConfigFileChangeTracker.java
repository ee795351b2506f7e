/*
 * Watches the files that StylelintUtil.isStylelintConfigFile accepts and, when one of them
 * changes, requests a restart of code analysis only if stylelint is enabled in the project's
 * stylelint configuration.
 */
package com.intellij.lang.css.linter.stylelint.config;

import com.intellij.lang.css.linter.stylelint.StylelintConfiguration;
import com.intellij.lang.css.linter.stylelint.StylelintUtil;
import com.intellij.lang.javascript.linter.JSLinterConfigChangeTracker;
import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class StylelintConfigFileChangeTracker extends JSLinterConfigChangeTracker {
  public StylelintConfigFileChangeTracker(@NotNull Project project) {
    super(project, StylelintUtil::isStylelintConfigFile);
  }

  @Override
  protected boolean isAnalyzerRestartNeeded(@NotNull Project project, @NotNull VirtualFile changedFile) {
    // The decision ignores which config file changed; only the enabled flag of the project-level
    // state counts.
    StylelintConfiguration configuration = JSLinterConfiguration.getInstance(project, StylelintConfiguration.class);
    return configuration.getExtendedState().isEnabled();
  }
}
