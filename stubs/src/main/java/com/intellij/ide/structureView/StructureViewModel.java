// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.Grouper;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.openapi.Disposable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StructureViewModel extends Disposable {
  @NotNull
  StructureViewTreeElement getRoot();

  @NotNull
  Grouper[] getGroupers();

  @NotNull
  Sorter[] getSorters();

  @NotNull
  Filter[] getFilters();

  @Nullable
  Object getCurrentEditorElement();

  void addEditorPositionListener(@NotNull FileEditorPositionListener listener);

  void removeEditorPositionListener(@NotNull FileEditorPositionListener listener);

  void addModelListener(@NotNull ModelListener modelListener);

  void removeModelListener(@NotNull ModelListener modelListener);

  boolean shouldEnterElement(Object element);

  interface ElementInfoProvider extends StructureViewModel {
    boolean isAlwaysShowsPlus(StructureViewTreeElement element);

    boolean isAlwaysLeaf(StructureViewTreeElement element);
  }

  interface ExpandInfoProvider {
    boolean isAutoExpand(@NotNull StructureViewTreeElement element);

    boolean isSmartExpand();
  }
}
