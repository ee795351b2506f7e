// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.TreeAction;
import com.intellij.ide.util.treeView.smartTree.TreeElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the members a class inherits to its node in the structure view.
 */
public abstract class InheritedMembersNodeProvider<T extends TreeElement> implements TreeAction {
  public static final String ID = "SHOW_INHERITED";

  @NotNull
  public abstract Collection<T> provideNodes(@NotNull TreeElement node);

  @NotNull
  @Override
  public ActionPresentation getPresentation() {
    return new ActionPresentationData("Show Inherited", null, AllIcons.Nodes.Folder);
  }

  @NotNull
  @Override
  public String getName() {
    return ID;
  }
}
