/*
 * Handles file templates whose extension is "js". When a file is created from one, names ending in
 * .mjs, .jsx or .js.flow are kept exactly as typed rather than passed to the default extension
 * handling.
 */
package com.intellij.lang.javascript.actions;

import com.intellij.ide.fileTemplates.DefaultCreateFromTemplateHandler;
import com.intellij.ide.fileTemplates.FileTemplate;

import org.jetbrains.annotations.NotNull;

public class JavaScriptCreateFromTemplateHandler extends DefaultCreateFromTemplateHandler {

  @Override
  public boolean handlesTemplate(@NotNull FileTemplate template) {
    return "js".equals(template.getExtension());
  }

  @Override
  protected String checkAppendExtension(String fileName, @NotNull FileTemplate template) {
    // keep .mjs, .jsx and .js.flow names as they are
    if (fileName.endsWith(".mjs") ||
        fileName.endsWith(".jsx") ||
        fileName.endsWith(".js.flow")) return fileName;
    return super.checkAppendExtension(fileName, template);
  }
}
