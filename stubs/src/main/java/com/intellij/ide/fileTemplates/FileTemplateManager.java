// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * No templates are installed: each one asked for is empty.
 */
public class FileTemplateManager {
  private static final FileTemplateManager ourInstance = new FileTemplateManager();

  @NotNull
  public static FileTemplateManager getInstance(@NotNull Project project) {
    return ourInstance;
  }

  @NotNull
  public FileTemplate getCodeTemplate(@NotNull @NonNls String templateName) {
    return new FileTemplate(templateName, "", "");
  }

  @NotNull
  public FileTemplate getInternalTemplate(@NotNull @NonNls String templateName) {
    int dot = templateName.lastIndexOf('.');
    return new FileTemplate(templateName, dot < 0 ? "" : templateName.substring(dot + 1), "");
  }

  @NotNull
  public Properties getDefaultProperties() {
    return new Properties();
  }
}
