// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.changeSignature;

import org.jetbrains.annotations.Nullable;

/**
 * A parameter of a changed signature; a new parameter has no old index.
 */
public interface ParameterInfo {
  int NEW_PARAMETER = -1;

  String getName();

  int getOldIndex();

  @Nullable
  String getDefaultValue();

  void setName(String name);

  String getTypeText();

  boolean isUseAnySingleVariable();

  void setUseAnySingleVariable(boolean b);
}
