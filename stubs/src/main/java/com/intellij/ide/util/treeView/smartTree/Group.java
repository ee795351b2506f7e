// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A node that a {@link Grouper} puts some of the elements of a structure tree under.
 */
public interface Group {
  @NotNull
  ItemPresentation getPresentation();

  @NotNull
  Collection<TreeElement> getChildren();
}
