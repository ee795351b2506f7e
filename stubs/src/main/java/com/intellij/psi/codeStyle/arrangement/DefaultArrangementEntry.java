// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class DefaultArrangementEntry implements ArrangementEntry {
  @NotNull private final List<ArrangementEntry> myChildren = new ArrayList<>();
  @Nullable private final ArrangementEntry myParent;
  @Nullable private List<ArrangementEntry> myDependencies;
  private final int myStartOffset;
  private final int myEndOffset;
  private final boolean myCanBeMatched;

  public DefaultArrangementEntry(@Nullable ArrangementEntry parent, int startOffset, int endOffset, boolean canBeMatched) {
    myCanBeMatched = canBeMatched;
    assert startOffset < endOffset;
    myParent = parent;
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  @Nullable
  @Override
  public ArrangementEntry getParent() {
    return myParent;
  }

  @NotNull
  @Override
  public List<? extends ArrangementEntry> getChildren() {
    return myChildren;
  }

  public void addChild(@NotNull ArrangementEntry entry) {
    myChildren.add(entry);
  }

  @Nullable
  @Override
  public List<? extends ArrangementEntry> getDependencies() {
    return myDependencies;
  }

  public void addDependency(@NotNull ArrangementEntry dependency) {
    if (myDependencies == null) {
      myDependencies = new ArrayList<>();
    }
    myDependencies.add(dependency);
  }

  @Override
  public int getStartOffset() {
    return myStartOffset;
  }

  @Override
  public int getEndOffset() {
    return myEndOffset;
  }

  @Override
  public boolean canBeMatched() {
    return myCanBeMatched;
  }
}
