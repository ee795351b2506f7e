// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.tree;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * A tree model read from a tree structure: the structure's elements are the nodes.
 */
public class StructureTreeModel<Structure extends AbstractTreeStructure> implements TreeModel {
  private final Structure myStructure;
  private final List<TreeModelListener> myListeners = new CopyOnWriteArrayList<>();

  public StructureTreeModel(@NotNull Structure structure, @NotNull Disposable parent) {
    myStructure = structure;
  }

  /**
   * Notifies listeners at once on the calling thread; the IDE runs this on the model's invoker and
   * returns a promise.
   */
  public void invalidate() {
    TreeModelEvent event = new TreeModelEvent(this, new TreePath(getRoot()));
    for (TreeModelListener listener : myListeners) {
      listener.treeStructureChanged(event);
    }
  }

  @Override
  public Object getRoot() {
    // Nodes are the raw elements; the IDE wraps each in its own tree node.
    return myStructure.getRootElement();
  }

  @Override
  public Object getChild(Object parent, int index) {
    return myStructure.getChildElements(parent)[index];
  }

  @Override
  public int getChildCount(Object parent) {
    return myStructure.getChildElements(parent).length;
  }

  @Override
  public boolean isLeaf(Object node) {
    return getChildCount(node) == 0;
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    Object[] children = myStructure.getChildElements(parent);
    for (int i = 0; i < children.length; i++) {
      if (children[i].equals(child)) return i;
    }
    return -1;
  }

  @Override
  public void addTreeModelListener(TreeModelListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener listener) {
    myListeners.remove(listener);
  }
}
