// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;

public class DefaultCreateFromTemplateHandler {
  public boolean handlesTemplate(@NotNull FileTemplate template) {
    return true;
  }

  protected String checkAppendExtension(String fileName, @NotNull FileTemplate template) {
    String suggestedFileNameEnd = "." + template.getExtension();
    if (template.getExtension().isEmpty() || fileName.endsWith(suggestedFileNameEnd)) {
      return fileName;
    }
    return fileName + suggestedFileNameEnd;
  }
}
