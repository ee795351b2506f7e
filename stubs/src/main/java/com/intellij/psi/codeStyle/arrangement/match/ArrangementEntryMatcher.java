// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.match;

import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import org.jetbrains.annotations.NotNull;

public interface ArrangementEntryMatcher {
  boolean isMatched(@NotNull ArrangementEntry entry);
}
