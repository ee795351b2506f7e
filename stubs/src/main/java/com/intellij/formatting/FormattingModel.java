// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import org.jetbrains.annotations.NotNull;

public interface FormattingModel {
  @NotNull
  FormattingDocumentModel getDocumentModel();

  void commitChanges();
}
