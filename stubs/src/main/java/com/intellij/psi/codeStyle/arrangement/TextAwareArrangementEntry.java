// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement;

import org.jetbrains.annotations.NotNull;

public interface TextAwareArrangementEntry extends ArrangementEntry {
  @NotNull
  String getText();
}
