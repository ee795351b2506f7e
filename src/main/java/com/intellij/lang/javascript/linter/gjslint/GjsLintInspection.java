/*
 * Exposes the GJSLint linter as a JavaScript linter inspection by supplying its bundle-based
 * display name and the external annotator that batch inspection runs use.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.linter.JSLinterInspection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class GjsLintInspection extends JSLinterInspection {
  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("settings.javascript.linters.gjslint.configurable.name");
  }
  
  @Override
  @NotNull
  protected GjsLintExternalAnnotator getExternalAnnotatorForBatchInspection() {
    // Batch runs get their annotator from a static accessor instead of creating a new one.
    return GjsLintExternalAnnotator.getInstanceForBatchInspection();
  }
}
