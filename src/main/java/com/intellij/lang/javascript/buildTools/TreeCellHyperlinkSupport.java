/*
 * Makes cells of a JTree act like hyperlinks for nodes whose user object is a TreeCellHyperlink.
 * installOn builds the instance and registers the listeners. Mouse motion finds the node under the
 * pointer and passes it to update, which compares it with the remembered node and position. Only
 * when the pointer crosses into or out of a link's bounds does it switch the cursor and tooltip
 * and repaint the affected nodes through the model. A click inside a link's bounds runs that
 * link's click handler.
 */
package com.intellij.lang.javascript.buildTools;

import com.intellij.util.ObjectUtils;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeCellHyperlinkSupport {
  public static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  private final JTree myTree;
  private final Cursor myOriginalCursor;
  private final DefaultTreeModel myTreeModel;
  /**
   * Node found at the last mouse event, or null; update reads it as the "before" state and then
   * replaces it.
   */
  private NodeInfo myCurrentNodeInfo;
  private Cursor myCurrentCursor;
  /**
   * Last mouse position in tree coordinates, paired with myCurrentNodeInfo; mouseExited stores
   * -1,-1 here.
   */
  private int myCurrentMouseX;
  private int myCurrentMouseY;

  private TreeCellHyperlinkSupport(@NotNull JTree tree) {
    myTree = tree;
    myOriginalCursor = tree.getCursor();
    myCurrentCursor = myOriginalCursor;
    // The cast requires the tree to use a DefaultTreeModel, because its nodeChanged is what
    // repaints cells after a hover change.
    myTreeModel = (DefaultTreeModel)tree.getModel();
    myCurrentMouseX = -1;
    myCurrentMouseY = -1;
  }

  private void start() {
    myTree.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        final NodeInfo nodeInfo = findNodeInfoAt(e.getX(), e.getY());
        update(nodeInfo, e.getX(), e.getY());
      }
    });
    myTree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        final NodeInfo nodeInfo = findNodeInfoAt(e.getX(), e.getY());
        // A click anywhere else on the cell is ignored; only the link's own bounds count.
        if (nodeInfo != null && nodeInfo.isMouseInsideHyperlink(e.getX(), e.getY())) {
          nodeInfo.getTreeCellHyperlink().getClickHandler().run();
        }
      }

      @Override
      public void mouseExited(MouseEvent e) {
        // Passing no node makes the "after" state false, so leaving the tree restores the cursor
        // and clears the tooltip.
        update(null, -1, -1);
      }
    });
  }

  /**
   * Work happens only on a change of hover state, not on every move. Example: moving from the link
   * on node A to plain text on A gives before true, after false, so the cursor is restored, the
   * tooltip is cleared and A is repainted once.
   */
  private void update(@Nullable NodeInfo newNodeInfo, int mouseX, int mouseY) {
    final NodeInfo oldNodeInfo = myCurrentNodeInfo;
    boolean insideHyperlinkBefore = oldNodeInfo != null && oldNodeInfo.isMouseInsideHyperlink(myCurrentMouseX, myCurrentMouseY);
    myCurrentMouseX = mouseX;
    myCurrentMouseY = mouseY;
    boolean insideHyperlinkAfter = newNodeInfo != null && newNodeInfo.isMouseInsideHyperlink(myCurrentMouseX, myCurrentMouseY);
    if (insideHyperlinkBefore != insideHyperlinkAfter) {
      updateCursor(insideHyperlinkAfter);
      updateToolTipText(insideHyperlinkAfter, newNodeInfo);
      if (oldNodeInfo != null) {
        myTreeModel.nodeChanged(oldNodeInfo.getNode());
      }
      // If the pointer stayed on the same node, it was already repainted above and is skipped.
      if (newNodeInfo != null && newNodeInfo != oldNodeInfo) {
        myTreeModel.nodeChanged(newNodeInfo.getNode());
      }
    }
    // Stored even when nothing changed, so the next event compares against the latest node.
    myCurrentNodeInfo = newNodeInfo;
  }

  private void updateToolTipText(boolean mouseInsideHyperLink, @Nullable NodeInfo info) {
    String toolTipText = null;
    if (mouseInsideHyperLink)  {
      toolTipText = info != null ? info.getTreeCellHyperlink().getToolTipText() : null;
    }
    myTree.setToolTipText(toolTipText);
  }

  @Nullable
  private NodeInfo findNodeInfoAt(int x, int y) {
    NodeInfo nodeInfo = myCurrentNodeInfo;
    // The cached node is reused while y stays inside its row, which avoids a path lookup on each
    // motion event; x is not checked here.
    if (nodeInfo == null || !nodeInfo.containsY(y)) {
      nodeInfo = createNodeInfoAt(x, y);
    }
    return nodeInfo;
  }

  @Nullable
  private NodeInfo createNodeInfoAt(int x, int y) {
    final TreePath closestPath = myTree.getClosestPathForLocation(x, y);
    if (closestPath != null) {
      final Rectangle bounds = myTree.getPathBounds(closestPath);
      // getClosestPathForLocation returns the nearest row even for points outside every row, so
      // the point must be checked against the row's bounds.
      if (bounds != null && bounds.contains(x, y)) {
        DefaultMutableTreeNode node = toNode(closestPath);
        if (node != null) {
          TreeCellHyperlink treeCellHyperlink = ObjectUtils.tryCast(node.getUserObject(), TreeCellHyperlink.class);
          if (treeCellHyperlink != null) {
            return new NodeInfo(node, bounds, treeCellHyperlink);
          }
        }
      }
    }
    return null;
  }

  @Nullable
  public static DefaultMutableTreeNode toNode(@Nullable TreePath path) {
    if (path == null) {
      return null;
    }
    return ObjectUtils.tryCast(path.getLastPathComponent(), DefaultMutableTreeNode.class);
  }

  public boolean isMouseInsideHyperlink() {
    NodeInfo nodeInfo = myCurrentNodeInfo;
    return nodeInfo != null && nodeInfo.isMouseInsideHyperlink(myCurrentMouseX, myCurrentMouseY);
  }

  /**
   * Skips setCursor when the cursor would not change, since update can ask for the same cursor
   * repeatedly.
   */
  private void updateCursor(boolean handCursor) {
    Cursor cursor = handCursor ? HAND_CURSOR : myOriginalCursor;
    if (myCurrentCursor != cursor) {
      myCurrentCursor = cursor;
      myTree.setCursor(cursor);
    }
  }

  private static class NodeInfo {
    private final DefaultMutableTreeNode myNode;
    private final Rectangle myBounds;
    private final TreeCellHyperlink myTreeCellHyperlink;

    private NodeInfo(@NotNull DefaultMutableTreeNode node, @NotNull Rectangle bounds, @NotNull TreeCellHyperlink treeCellHyperlink) {
      myNode = node;
      myBounds = bounds;
      myTreeCellHyperlink = treeCellHyperlink;
    }

    private boolean containsY(int y) {
      // The range is half-open, so a y on the next row's top edge belongs to that row.
      return y >= myBounds.y && y < myBounds.y + myBounds.height;
    }

    @NotNull
    private DefaultMutableTreeNode getNode() {
      return myNode;
    }

    @NotNull
    public TreeCellHyperlink getTreeCellHyperlink() {
      return myTreeCellHyperlink;
    }

    /**
     * Link bounds are taken relative to the cell's origin. Example: cell at x=20, y=40 and mouse
     * at (50,45) gives (30,5), which is then tested against the link bounds.
     */
    private boolean isMouseInsideHyperlink(int mouseX, int mouseY) {
      final int relativeMouseX = mouseX - myBounds.x;
      final int relativeMouseY = mouseY - myBounds.y;
      if (relativeMouseX >= 0 && relativeMouseY >= 0) {
        final Rectangle hyperlinkBounds = myTreeCellHyperlink.getHyperlinkBounds();
        return hyperlinkBounds != null && hyperlinkBounds.contains(relativeMouseX, relativeMouseY);
      }
      return false;
    }
  }

  @NotNull
  public static TreeCellHyperlinkSupport installOn(@NotNull JTree tree) {
    final TreeCellHyperlinkSupport tracker = new TreeCellHyperlinkSupport(tree);
    tracker.start();
    return tracker;
  }
}
