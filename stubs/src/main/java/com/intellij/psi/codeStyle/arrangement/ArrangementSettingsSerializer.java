// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ArrangementSettingsSerializer {
  @Nullable
  ArrangementSettings deserialize(@NotNull Element element);

  void serialize(@NotNull ArrangementSettings settings, @NotNull Element element);
}
