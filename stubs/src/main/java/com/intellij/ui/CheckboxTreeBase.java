// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.ui.treeStructure.Tree;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;

public class CheckboxTreeBase extends Tree {
  private final CheckPolicy myCheckPolicy;

  public CheckboxTreeBase(@NotNull CheckboxTreeCellRendererBase cellRenderer, CheckedTreeNode root, @NotNull CheckPolicy checkPolicy) {
    super(new DefaultTreeModel(root));
    // The policy is only stored: nothing here toggles nodes on click or spreads checks between
    // parent and child, as the host tree does.
    myCheckPolicy = checkPolicy;
    setCellRenderer(cellRenderer);
    setRootVisible(false);
    setShowsRootHandles(true);
  }

  public static class CheckboxTreeCellRendererBase extends JPanel implements TreeCellRenderer {
    private final ColoredTreeCellRenderer myTextRenderer;
    public final JCheckBox myCheckbox;
    protected boolean myIgnoreInheritance;

    public CheckboxTreeCellRendererBase() {
      super(new BorderLayout());
      myCheckbox = new JCheckBox();
      myTextRenderer = new ColoredTreeCellRenderer() {
        @Override
        public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
                                          boolean leaf, int row, boolean hasFocus) {
        }
      };
      add(myCheckbox, BorderLayout.WEST);
      add(myTextRenderer, BorderLayout.CENTER);
    }

    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                        boolean leaf, int row, boolean hasFocus) {
      myTextRenderer.clear();
      // Other values leave the check box shown with the previous row's state, while the host hides
      // it.
      if (value instanceof CheckedTreeNode) {
        myCheckbox.setSelected(((CheckedTreeNode)value).isChecked());
        myCheckbox.setEnabled(((CheckedTreeNode)value).isEnabled());
      }
      customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
      return this;
    }

    public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                  boolean hasFocus) {
    }

    @NotNull
    public ColoredTreeCellRenderer getTextRenderer() {
      return myTextRenderer;
    }
  }

  public static class CheckPolicy {
    final boolean checkChildrenWithCheckedParent;
    final boolean uncheckChildrenWithUncheckedParent;
    final boolean checkParentWithCheckedChild;
    final boolean uncheckParentWithUncheckedChild;

    public CheckPolicy(boolean checkChildrenWithCheckedParent,
                       boolean uncheckChildrenWithUncheckedParent,
                       boolean checkParentWithCheckedChild,
                       boolean uncheckParentWithUncheckedChild) {
      this.checkChildrenWithCheckedParent = checkChildrenWithCheckedParent;
      this.uncheckChildrenWithUncheckedParent = uncheckChildrenWithUncheckedParent;
      this.checkParentWithCheckedChild = checkParentWithCheckedChild;
      this.uncheckParentWithUncheckedChild = uncheckParentWithUncheckedChild;
    }
  }
}
