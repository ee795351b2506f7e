// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public interface TypeAwareArrangementEntry extends ArrangementEntry {
  @NotNull
  Set<ArrangementSettingsToken> getTypes();
}
