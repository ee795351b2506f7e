// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/**
 * Visits a node and, depth first, all of its descendants. A composite's children are visited
 * when {@link #visitComposite} goes on to {@link #visitNode}.
 */
public abstract class RecursiveTreeElementWalkingVisitor extends TreeElementVisitor {
  private boolean myStopped;

  @Override
  public void visitLeaf(@NotNull LeafElement leaf) {
    visitNode(leaf);
  }

  @Override
  public void visitComposite(@NotNull CompositeElement composite) {
    visitNode(composite);
  }

  protected void visitNode(@NotNull TreeElement element) {
    if (myStopped || !(element instanceof CompositeElement)) return;
    for (TreeElement child = ((CompositeElement)element).getFirstChildNode(); child != null && !myStopped; ) {
      TreeElement next = child.getTreeNext();
      child.acceptTree(this);
      if (!myStopped) elementFinished(child);
      child = next;
    }
  }

  /** Called after the node and everything below it were visited. */
  protected void elementFinished(@NotNull ASTNode element) {
  }

  public void stopWalking() {
    myStopped = true;
  }
}
