/*
 * Shows the inheritance hierarchy around one ClassInheritanceNode as a checkbox tree, so the user
 * can choose which nodes to convert, and stores the chosen ones. process builds the tree from the
 * starting node up through every ancestor, including each ancestor's other branches, then adds the
 * starting node's whole subtree. In unit test mode or when select-all is set, it reads the check
 * states directly; otherwise it does so only if the dialog is confirmed. getCheckedNodes holds a
 * result only after process and returns null when nothing was checked or the dialog was cancelled.
 */
package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeBase;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.tree.TreeUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelectTargetsToConvertToClass {
  @NotNull private final ClassInheritanceNode myRoot;

  private ClassInheritanceNode[] myCheckedNodes;
  private boolean mySelectAll;

  public SelectTargetsToConvertToClass(@NotNull ClassInheritanceNode root) {
    myRoot = root;
  }

  public void setSelectAll(boolean selectAll) {
    mySelectAll = selectAll;
  }

  public void process() {
    MyTreeNode here = new MyTreeNode(myRoot);
    // The starting node is checked and disabled, so the user cannot exclude it.
    here.setChecked(true);
    here.setEnabled(false);

    // Returns the wrapper of the topmost ancestor, which is the starting wrapper itself when there
    // is no parent.
    MyTreeNode root = createTreeData(here, here);
    if (ApplicationManager.getApplication().isUnitTestMode() || mySelectAll) {
      formCheckedNodes(root);
      return;
    }

    DialogBuilder builder = new DialogBuilder();
    builder.setTitle("Select Targets To Convert To Class");

    // The dialog tree gets an extra wrapper above the real top; check states are later read from
    // root, so this wrapper's state is ignored.
    MyTreeNode fictive = new MyTreeNode(myRoot);
    fictive.add(root);

    MyTree tree = new MyTree(fictive);
    TreeUtil.expandAll(tree);
    tree.setSelectionRow(0);

		// Once row 0 is selected, every selection listener is detached, so later selection changes
		// reach no listener.
		for (TreeSelectionListener treeSelectionListener : tree.getTreeSelectionListeners()) {
			tree.removeTreeSelectionListener(treeSelectionListener);
		}
    builder.centerPanel(new JBScrollPane(tree));
    builder.addOkAction();
    builder.addCancelAction();
    builder.setPreferredFocusComponent(tree);
    builder.setDimensionServiceKey(SelectTargetsToConvertToClass.class.getName());

    // On cancel, myCheckedNodes keeps whatever it held before, which is null if it was never set.
    if (builder.showAndGet()) {
      formCheckedNodes(root);
    }
  }

  /**
   * Breadth-first, so checked nodes come out level by level from the top; an empty result is
   * stored as null rather than an empty array.
   */
  private void formCheckedNodes(MyTreeNode root) {
    List<ClassInheritanceNode> checked = new ArrayList<>();
    ArrayDeque<MyTreeNode> queue = new ArrayDeque<>();
    queue.add(root);
    while (!queue.isEmpty()) {
      MyTreeNode node = queue.removeFirst();
      if (node.isChecked()) {
        checked.add(node.getNode());
      }
      for (Enumeration en = node.children(); en.hasMoreElements(); ) {
        queue.add((MyTreeNode)en.nextElement());
      }
    }
    myCheckedNodes = checked.isEmpty() ? null : checked.toArray(new ClassInheritanceNode[0]);
  }

  public ClassInheritanceNode[] getCheckedNodes() {
    return myCheckedNodes;
  }

  /**
   * Example: starting node C with parent B and grandparent A. The first pass wraps C under a new B
   * and adds B's other descendants except C. The second wraps B under A and adds A's descendants
   * except B. Finally C's full subtree is added under here, and A's wrapper is returned.
   */
  private static MyTreeNode createTreeData(MyTreeNode here, MyTreeNode root) {
    while (root.getNode().getParent() != null) {
      MyTreeNode was = root;

      root = new MyTreeNode(root.getNode().getParent());
      root.add(was);
      addNodeChildren(root, was.getNode());
    }

    addNodeChildren(here, null);

    return root;
  }

  /**
   * Adds whole subtrees breadth-first; any descendant equal to except is skipped with its subtree,
   * which keeps the already attached branch from being added twice.
   */
  private static void addNodeChildren(MyTreeNode here, @Nullable ClassInheritanceNode except) {
    ArrayDeque<MyTreeNode> queue = new ArrayDeque<>();
    queue.add(here);
    while (!queue.isEmpty()) {
      MyTreeNode node = queue.removeFirst();
      List<ClassInheritanceNode> descendants = node.getNode().getDescendants();
      for (ClassInheritanceNode descendant : descendants) {
        if (descendant.equals(except)) continue;
        MyTreeNode child = new MyTreeNode(descendant);
        node.add(child);
        queue.add(child);
      }
    }
  }

  /**
   * The hierarchy node is also passed to the superclass as the tree node's user object.
   */
  private static class MyTreeNode extends CheckedTreeNode {
    @NotNull private final ClassInheritanceNode myNode;

    MyTreeNode(@NotNull ClassInheritanceNode node) {
      super(node);
      myNode = node;
    }

    @NotNull
    public JSFunction getFunction() {
      return myNode.getFunction();
    }

    @NotNull
    public ClassInheritanceNode getNode() {
      return myNode;
    }
  }

  private static class MyTree extends CheckboxTree {
    /**
     * The CheckPolicy with four false flags means checking or unchecking one node never changes
     * its parents or children.
     */
    MyTree(MyTreeNode root) {
      super(new CheckboxTreeCellRenderer() {
        {
          myIgnoreInheritance = true;
        }

        @Override
        public void customizeRenderer(final JTree tree,
                                      Object value,
                                      final boolean selected,
                                      final boolean expanded,
                                      final boolean leaf,
                                      final int row,
                                      final boolean hasFocus)
        {
          // Each row shows the function formatted with its name, together with the function's
          // icon.
          if (value instanceof MyTreeNode) {
            JSFunction function = ((MyTreeNode)value).getFunction();
            String text = JSFormatUtil.formatMethod(function, JSFormatUtil.SHOW_NAME, 0);
            getTextRenderer().append(text, SimpleTextAttributes.SIMPLE_CELL_ATTRIBUTES);
            getTextRenderer().setIcon(function.getIcon(1));
          }
        }
      },
            root,
            new CheckboxTreeBase.CheckPolicy(false, false, false, false));
    }

  }
}
