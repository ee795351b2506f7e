// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.application.options.editor;

import org.jetbrains.annotations.NotNull;

public class WebEditorOptions {
  private static final WebEditorOptions INSTANCE = new WebEditorOptions();

  private boolean myInsertQuotesForAttributeValue = true;

  @NotNull
  public static WebEditorOptions getInstance() {
    return INSTANCE;
  }

  public boolean isInsertQuotesForAttributeValue() {
    return myInsertQuotesForAttributeValue;
  }
}
