// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator;

public enum PsiElementRole {
  VARIABLE_NAME,
  FIELD_NAME,
  FUNCTION_NAME
}
