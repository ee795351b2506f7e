// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.Nullable;

public interface InputValidatorEx extends InputValidator {
  @Nullable
  String getErrorText(String inputString);
}
