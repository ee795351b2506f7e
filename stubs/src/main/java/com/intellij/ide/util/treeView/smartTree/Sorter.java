// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView.smartTree;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public interface Sorter extends TreeAction {
  Sorter[] EMPTY_ARRAY = new Sorter[0];

  @NotNull
  Comparator getComparator();

  boolean isVisible();

  Sorter ALPHA_SORTER = new Sorter() {
    @NotNull
    @Override
    public Comparator getComparator() {
      // Sorts by presentable text only, whereas the IDE's sorter uses a SortableTreeElement's
      // alpha-sort key when there is one.
      return (o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(toText(o1), toText(o2));
    }

    private String toText(Object o) {
      if (o instanceof TreeElement) {
        String text = ((TreeElement)o).getPresentation().getPresentableText();
        return text != null ? text : "";
      }
      return String.valueOf(o);
    }

    @Override
    public boolean isVisible() {
      return true;
    }

    @NotNull
    @Override
    public ActionPresentation getPresentation() {
      return new ActionPresentationData("Sort Alphabetically", "Sort Alphabetically", null);
    }

    @NotNull
    @Override
    public String getName() {
      return "ALPHA_COMPARATOR";
    }
  };
}
