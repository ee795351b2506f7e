/*
 * Shows build-file task nodes in a Swing tree and feeds the IDE's data context from the current
 * selection. Node labels come from the owning view's presentable name, and the default text is
 * used when the view gives none. When exactly one node is selected and it holds a
 * `JsbtFileStructure`, the data keys return that build file, either as a virtual file or as its
 * PSI file. The copy action goes to a delegator bound to this tree. The static helpers turn
 * selection paths into `DefaultMutableTreeNode`s and pull typed user objects from them.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.ide.CopyPasteDelegator;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtTree extends Tree implements DataProvider {
  private final Project myProject;
  private final CopyPasteDelegator myCopyPasteDelegator;
  private final JsbtTaskTreeView myView;

  public JsbtTree(@NotNull Project project, @NotNull TreeModel model, @NotNull JsbtTaskTreeView view) {
    super(model);
    myProject = project;
    // The delegator is bound to this tree, and `getData` exposes only its copy provider.
    myCopyPasteDelegator = new CopyPasteDelegator(project, this);
    myView = view;
  }

  @Override
  public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // The null check on `myView` matters if the superclass constructor calls this method, because
    // the field is not yet assigned at that point.
    if (value instanceof DefaultMutableTreeNode && myView != null) {
      String presentableName = myView.getPresentableName((DefaultMutableTreeNode)value);
      if (presentableName != null) {
        return presentableName;
      }
    }
    return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
  }

  @Override
  protected boolean shouldShowBusyIconIfNeeded() {
    return true;
  }

  @Nullable
  @Override
  public Object getData(@NotNull @NonNls String dataId) {
    // The array holds at most one file, for a single selected build-file node.
    if (CommonDataKeys.VIRTUAL_FILE_ARRAY.is(dataId)) {
      return getSelectedBuildfiles();
    }
    if (LangDataKeys.PSI_ELEMENT_ARRAY.is(dataId)) {
      final VirtualFile[] files = getSelectedBuildfiles();
      // Each selected build file is mapped to its PSI file, and the result is typed as a
      // `PsiElement` array.
      return ContainerUtil.map(files, file -> PsiManager.getInstance(myProject).findFile(file), PsiElement.EMPTY_ARRAY);
    }
    if (PlatformDataKeys.COPY_PROVIDER.is(dataId)) {
      return myCopyPasteDelegator.getCopyProvider();
    }

    return null;
  }

  @NotNull
  private VirtualFile[] getSelectedBuildfiles() {
    final List<DefaultMutableTreeNode> selected = getSelectedNodes(this);
    // Zero selected nodes or more than one both give an empty array.
    if (selected.size() != 1) {
      return VirtualFile.EMPTY_ARRAY;
    }

    // Only a node whose user object is a `JsbtFileStructure` yields a file; any other user object
    // gives the empty array.
    final JsbtFileStructure buildfile = getUserObject(selected.get(0), JsbtFileStructure.class);
    //noinspection ConstantConditions
    return buildfile != null ? new VirtualFile[]{buildfile.getBuildfile()} : VirtualFile.EMPTY_ARRAY;
  }

  @NotNull
  public static List<DefaultMutableTreeNode> getSelectedNodes(@NotNull JTree tree) {
    // With zero or one selection, the single selection path is used; a null path becomes an empty
    // list.
    if (tree.getSelectionCount() <= 1) {
      return ContainerUtil.createMaybeSingletonList(toNode(tree.getSelectionPath()));
    }
    final TreePath[] treePaths = tree.getSelectionPaths();
    // `getSelectionPaths` returns null when nothing is selected.
    if (treePaths == null) {
      return Collections.emptyList();
    }
    final List<DefaultMutableTreeNode> result = new ArrayList<>(treePaths.length);
    for (TreePath path : treePaths) {
      final DefaultMutableTreeNode node = toNode(path);
      // Path ends that are not `DefaultMutableTreeNode`s are skipped, so the list can be shorter
      // than the selection.
      if (node != null) {
        result.add(node);
      }
    }
    return result;
  }

  @Nullable
  public static <T> T getUserObject(@Nullable DefaultMutableTreeNode node, @NotNull Class<T> clazz) {
    // Gives null both for a null node and for a user object of another class.
    return node != null ? ObjectUtils.tryCast(node.getUserObject(), clazz) : null;
  }

  @Nullable
  public static DefaultMutableTreeNode toNode(@Nullable TreePath treePath) {
    // Gives null both for a null path and for a last component that is not a
    // `DefaultMutableTreeNode`.
    return treePath != null ? ObjectUtils.tryCast(treePath.getLastPathComponent(), DefaultMutableTreeNode.class) : null;
  }
}
