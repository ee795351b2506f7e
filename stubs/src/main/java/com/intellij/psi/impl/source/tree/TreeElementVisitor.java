// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import org.jetbrains.annotations.NotNull;

/**
 * Visits tree nodes by kind.
 */
public abstract class TreeElementVisitor {
  public void visitLeaf(@NotNull LeafElement leaf) {
  }

  public void visitComposite(@NotNull CompositeElement composite) {
  }
}
