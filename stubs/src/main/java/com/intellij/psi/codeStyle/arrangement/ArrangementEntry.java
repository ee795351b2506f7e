// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A part of a file that the arrangement may move: a class, a field, a method...
 */
public interface ArrangementEntry {
  @Nullable
  ArrangementEntry getParent();

  @NotNull
  List<? extends ArrangementEntry> getChildren();

  @Nullable
  List<? extends ArrangementEntry> getDependencies();

  int getStartOffset();

  int getEndOffset();

  boolean canBeMatched();
}
