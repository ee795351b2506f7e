/*
 * Builds a Swing tree of the build files from the service's file manager, and subclasses decide
 * how task nodes are made, sorted, drawn and identified. init wires up the listeners and builds
 * the first tree. Every change to the file list, and every successful fetch, goes through
 * rebuildTree. rebuildTree saves the selection and the collapsed build files as id paths,
 * recreates all nodes and then reapplies them. myReloadingBuildfiles tracks running fetches, so
 * each build file has at most one fetch at a time and shows a loading node meanwhile. On dispose
 * the selection is stored under the layout place, and restoreLayout reads it back for that place.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.lang.javascript.buildTools.TreeCellHyperlink;
import com.intellij.lang.javascript.buildTools.TreeCellHyperlinkSupport;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The tree of the build files of a build tool and their tasks, in its tool window or in a popup: a task runs on
 * double click or Enter, its context menu runs or debugs it or shows where it is defined. The tasks of a build file
 * are listed by the build tool in the background; when that fails, the tree tells why.
 */
public abstract class JsbtTaskTreeView implements Disposable {
  /**
   * This string is both the user object of the placeholder node and the value the renderer checks
   * to draw that node greyed.
   */
  private static final String LOADING = "Loading tasks...";
  private static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(SimpleTextAttributes.STYLE_UNDERLINE, JBColor.BLUE);

  private final JsbtService myService;
  private final Project myProject;
  /**
   * This is the key under which the selection is saved and restored. When it is null, both saving
   * and restoring are skipped.
   */
  @Nullable private final String myLayoutPlace;
  private final DefaultMutableTreeNode myRoot = new DefaultMutableTreeNode();
  private final DefaultTreeModel myModel = new DefaultTreeModel(myRoot);
  private final List<Runnable> myActionCallbacks = ContainerUtil.createLockFreeCopyOnWriteList();
  /**
   * This set holds the build files with a fetch in progress. It is read and written without a
   * lock. Adding happens in reloadTasks, and removal happens in the consumers that fetchStructure
   * runs on the UI thread.
   */
  private final Set<VirtualFile> myReloadingBuildfiles = new HashSet<>();
  /**
   * The tree is null until init runs. rebuildTree, getSelectedNodes and
   * reloadTasksForAllBuildfiles check for null, so calling them earlier does nothing harmful.
   */
  private JsbtTree myTree;
  /**
   * This flag is set in dispose. Fetch results that arrive later are then dropped instead of
   * changing the tree.
   */
  private boolean myDisposed;

  protected JsbtTaskTreeView(@NotNull JsbtService service, @NotNull Project project, @Nullable String layoutPlace) {
    myService = service;
    myProject = project;
    myLayoutPlace = layoutPlace;
  }

  @NotNull
  public JsbtService getService() {
    return myService;
  }

  @NotNull
  private JsbtFileManager getFileManager() {
    return myService.getFileManager(myProject);
  }

  /**
   * Adds the nodes of the tasks of a build file to its node.
   */
  protected abstract void addBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileTreeNode, @NotNull JsbtFileStructure structure);

  /**
   * sortChildren uses this for each level below a build file. The build files themselves keep the
   * file manager's order.
   */
  protected abstract int compareNodes(@NotNull DefaultMutableTreeNode node1,
                                      @NotNull DefaultMutableTreeNode node2,
                                      @NotNull JsbtSortingMode sortingMode);

  /**
   * Whether the node of a build file has nodes of tasks (and not only a note that it has none).
   */
  protected abstract boolean hasTaskNodes(@NotNull DefaultMutableTreeNode buildfileTreeNode);

  /**
   * The renderer calls this for every node that is neither an error link nor the loading
   * placeholder.
   */
  protected abstract void customizeCell(@NotNull Project project,
                                        @NotNull ColoredTreeCellRenderer renderer,
                                        @NotNull DefaultMutableTreeNode node);

  /**
   * @return what identifies a node among its siblings, to select it again after the tree is rebuilt
   */
  @Nullable
  protected abstract String getPersistentId(@Nullable DefaultMutableTreeNode node);

  /**
   * getPresentableName falls back to this for nodes that are not build files, placeholders or
   * links.
   */
  @Nullable
  protected abstract String getPresentableTaskName(@NotNull DefaultMutableTreeNode node);

  /**
   * @return the tasks the selected nodes stand for, if they are tasks of a single build file
   */
  @Nullable
  protected abstract JsbtTaskSet createTaskSetFromSelectedNodes();

  /**
   * This is asked only when exactly one node is selected, to decide whether the popup offers Jump
   * to Source.
   */
  @Nullable
  protected abstract Navigatable createJumpToSourceDescriptor(@NotNull Project project, @NotNull DefaultMutableTreeNode node);

  /**
   * This must run once before the view is used. It registers the file manager listener with this
   * view as the parent disposable, so the listener is removed on dispose.
   */
  public void init() {
    myTree = new JsbtTree(myProject, myModel, this);
    myTree.setRootVisible(false);
    myTree.setShowsRootHandles(true);
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    myTree.setCellRenderer(new Renderer());
    TreeCellHyperlinkSupport.installOn(myTree);
    myTree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A single selected build file is left to the tree's own double-click handling. Any other
        // selection tries to run, which does nothing when it does not form a task set.
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && !isBuildfileSelected()) {
          runSelectedTasks(DefaultRunExecutor.getRunExecutorInstance());
        }
      }

      @Override
      public void mousePressed(MouseEvent e) {
        // Both press and release are checked because platforms differ in which of the two is the
        // popup trigger.
        showPopupMenuIfNeeded(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        showPopupMenuIfNeeded(e);
      }
    });
    myTree.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // The event is consumed only when tasks actually ran, so otherwise Enter keeps its default
        // behaviour in the tree.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && runSelectedTasks(DefaultRunExecutor.getRunExecutorInstance())) {
          e.consume();
        }
      }
    });
    getFileManager().addChangeListener(this::onBuildfilesChanged, this);
    // The order matters here. Build file nodes must exist before restoreLayout resolves the saved
    // paths, and before reloadTasks swaps their children for loading nodes.
    rebuildTree();
    restoreLayout();
    reloadTasksForAllBuildfiles(true, false);
  }

  @NotNull
  public Tree getComponent() {
    return myTree;
  }

  /**
   * @param callback is called after tasks have been run from the tree
   */
  public void addActionCallback(@NotNull Runnable callback) {
    myActionCallbacks.add(callback);
  }

  @NotNull
  public List<DefaultMutableTreeNode> getSelectedNodes() {
    // Before init this returns an empty list instead of null.
    return myTree != null ? JsbtTree.getSelectedNodes(myTree) : new ArrayList<>();
  }

  @NotNull
  public JsbtSortingMode getSortingMode() {
    return getFileManager().getSortingMode();
  }

  public void setSortingMode(@NotNull JsbtSortingMode sortingMode) {
    // The tree is rebuilt only when the mode actually changes.
    if (getFileManager().getSortingMode() != sortingMode) {
      getFileManager().setSortingMode(sortingMode);
      rebuildTree();
    }
  }

  public boolean isReloading() {
    // This is true while at least one fetch is outstanding. The popup disables its reload item
    // during that time.
    return !myReloadingBuildfiles.isEmpty();
  }

  /**
   * Lists the tasks of the build files again.
   *
   * @param onlyNotListed       whether only the build files whose tasks have not been listed yet are listed
   * @param showErrorsInRunTool whether a failure is shown right away in the Run tool window, rather than only
   *                            noted in the tree
   */
  public void reloadTasksForAllBuildfiles(boolean onlyNotListed, boolean showErrorsInRunTool) {
    JsbtFileManager fileManager = getFileManager();
    for (VirtualFile buildfile : fileManager.getBuildfiles()) {
      // Before init there is no node, so every build file is fetched whatever onlyNotListed says.
      // A build file that shows only a loading or error node has no task nodes, so it is fetched
      // again.
      DefaultMutableTreeNode buildfileNode = myTree != null ? findBuildfileNode(buildfile) : null;
      if (onlyNotListed && buildfileNode != null && hasTaskNodes(buildfileNode)) {
        continue;
      }
      reloadTasks(buildfile, showErrorsInRunTool);
    }
  }

  private void reloadTasks(@NotNull VirtualFile buildfile, boolean showErrorsInRunTool) {
    // Set.add returns false for a build file that is already being fetched, so overlapping reloads
    // start at most one fetch per file.
    if (!myReloadingBuildfiles.add(buildfile)) {
      return;
    }
    // The placeholder appears at once. rebuildTree also puts it back while the file stays in
    // myReloadingBuildfiles.
    setBuildfileStatus(buildfile, new DefaultMutableTreeNode(LOADING, false));
    getFileManager().fetchStructure(buildfile, new CatchingConsumer<JsbtFileStructure, JsbtTaskFetchException>() {
      @Override
      public void consume(JsbtFileStructure structure) {
        // The file must be removed before rebuildTree so that the rebuilt node gets the fetched
        // tasks instead of the placeholder. The structure argument is not used here, because
        // rebuildTree reads what fetchStructure stored in the file manager.
        myReloadingBuildfiles.remove(buildfile);
        if (!myDisposed) {
          rebuildTree();
        }
      }

      @Override
      public void consume(JsbtTaskFetchException e) {
        myReloadingBuildfiles.remove(buildfile);
        if (myDisposed) {
          return;
        }
        JsbtTaskListFetchFail fetchFail = e.getFetchFail();
        // The Run tool window is used only when the exception carries a fetch fail and the caller
        // asked for it. Otherwise the failure appears only as the error node.
        if (fetchFail != null && showErrorsInRunTool) {
          JsbtTaskListingFailUtil.showError(myProject, fetchFail);
        }
        // Unlike success, a failure does not rebuild the tree. Only this build file's children are
        // replaced, and the next rebuildTree redraws them from the cached structure.
        setBuildfileStatus(buildfile, new DefaultMutableTreeNode(createErrorHyperlink(buildfile, e), false));
      }
    });
  }

  @NotNull
  private TreeCellHyperlink createErrorHyperlink(@NotNull VirtualFile buildfile, @NotNull JsbtTaskFetchException e) {
    JsbtTaskListFetchFail fetchFail = e.getFetchFail();
    if (fetchFail != null) {
      // When the exception carries a fetch fail, the link shows it the same way
      // showErrorsInRunTool does, and its message becomes the tooltip.
      return new TreeCellHyperlink("Failed to list tasks. ", "Show details", fetchFail.getMessage(),
                                   () -> JsbtTaskListingFailUtil.showError(myProject, fetchFail));
    }
    // There are three cases. With invalid settings, the text is "Invalid settings." and the
    // description is the tooltip. Otherwise a non-null message gives "Failed to list tasks.". A
    // null message gives "Syntax error." with no tooltip. For example, no fetch fail, valid
    // settings and a null message give "Syntax error. " plus the "Edit settings" link.
    String description = e.hasInvalidSettings() ? e.getDescription() : e.getMessage();
    String text = e.hasInvalidSettings() ? "Invalid settings. " : description != null ? "Failed to list tasks. " : "Syntax error. ";
    return new TreeCellHyperlink(text, "Edit settings", description,
                                 () -> myService.showTaskListingSettingsDialog(myProject, buildfile));
  }

  private void setBuildfileStatus(@NotNull VirtualFile buildfile, @NotNull DefaultMutableTreeNode statusNode) {
    DefaultMutableTreeNode buildfileNode = findBuildfileNode(buildfile);
    // A build file that is no longer in the tree is ignored.
    if (buildfileNode == null) {
      return;
    }
    buildfileNode.removeAllChildren();
    buildfileNode.add(statusNode);
    // The children were changed directly on the node, bypassing the model, so the model must be
    // told the subtree changed or the view would be stale.
    myModel.nodeStructureChanged(buildfileNode);
    // The node is expanded so that the placeholder or error is visible even if the build file was
    // collapsed.
    myTree.expandPath(new TreePath(buildfileNode.getPath()));
  }

  @Nullable
  private DefaultMutableTreeNode findBuildfileNode(@NotNull VirtualFile buildfile) {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)myRoot.getChildAt(i);
      JsbtFileStructure structure = JsbtTree.getUserObject(child, JsbtFileStructure.class);
      // Build file nodes are matched by VirtualFile equality of the build file in their structure.
      if (structure != null && structure.getBuildfile().equals(buildfile)) {
        return child;
      }
    }
    return null;
  }

  private void onBuildfilesChanged() {
    if (myDisposed) {
      return;
    }
    rebuildTree();
    // After the list changes, only files without task nodes are fetched. A new build file gets its
    // tasks while existing lists are kept.
    reloadTasksForAllBuildfiles(true, false);
  }

  /**
   * Builds the tree from the tasks the file manager has, keeping the selection and the collapsed build files.
   */
  private void rebuildTree() {
    // This can be reached through setSortingMode or a fetch before init. Without a tree there is
    // nothing to rebuild.
    if (myTree == null) {
      return;
    }
    // The state must be captured before the old nodes are removed, because the paths are computed
    // from those nodes.
    JsbtTreeUiState uiState = saveUiState();
    myRoot.removeAllChildren();
    JsbtFileManager fileManager = getFileManager();
    JsbtSortingMode sortingMode = fileManager.getSortingMode();
    for (VirtualFile buildfile : fileManager.getBuildfiles()) {
      JsbtFileStructure structure = fileManager.getCachedStructure(buildfile);
      // A file removed between getBuildfiles and getCachedStructure yields null and is skipped.
      if (structure == null) {
        continue;
      }
      DefaultMutableTreeNode buildfileNode = new DefaultMutableTreeNode(structure, true);
      // While a fetch runs, the cached structure may still be the empty one created when the file
      // was added, so the placeholder is shown instead.
      if (myReloadingBuildfiles.contains(buildfile)) {
        buildfileNode.add(new DefaultMutableTreeNode(LOADING, false));
      }
      else {
        addBuildfileChildren(buildfileNode, structure);
        sortChildren(buildfileNode, sortingMode);
      }
      myRoot.add(buildfileNode);
    }
    // One structure change at the root replaces the whole tree in the view, and that drops its
    // expanded state. restoreUiState then expands build files again.
    myModel.nodeStructureChanged(myRoot);
    restoreUiState(uiState);
  }

  private void sortChildren(@NotNull DefaultMutableTreeNode node, @NotNull JsbtSortingMode sortingMode) {
    List<DefaultMutableTreeNode> children = new ArrayList<>();
    for (int i = 0; i < node.getChildCount(); i++) {
      children.add((DefaultMutableTreeNode)node.getChildAt(i));
    }
    // List.sort is stable, so nodes that compareNodes finds equal keep the order that
    // addBuildfileChildren gave them.
    children.sort((node1, node2) -> compareNodes(node1, node2, sortingMode));
    // The children are detached and re-added in sorted order, and then each child's own children
    // are sorted the same way, level by level.
    node.removeAllChildren();
    for (DefaultMutableTreeNode child : children) {
      node.add(child);
      if (child.getChildCount() > 0) {
        sortChildren(child, sortingMode);
      }
    }
  }

  @NotNull
  private JsbtTreeUiState saveUiState() {
    JsbtTreeUiState state = new JsbtTreeUiState();
    for (DefaultMutableTreeNode node : getSelectedNodes()) {
      JsbtPersistentPath path = toPersistentPath(node);
      // A node with a null id anywhere on its path cannot be found again, so it is not recorded.
      if (path != null) {
        state.addSelectedPath(path);
      }
    }
    // Only build file nodes are checked for collapse. Expansion below that level is not
    // remembered.
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      DefaultMutableTreeNode buildfileNode = (DefaultMutableTreeNode)myRoot.getChildAt(i);
      if (myTree.isCollapsed(new TreePath(buildfileNode.getPath()))) {
        JsbtPersistentPath path = toPersistentPath(buildfileNode);
        if (path != null) {
          state.addCollapsedPath(path);
        }
      }
    }
    return state;
  }

  private void restoreUiState(@NotNull JsbtTreeUiState state) {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      DefaultMutableTreeNode buildfileNode = (DefaultMutableTreeNode)myRoot.getChildAt(i);
      JsbtPersistentPath path = toPersistentPath(buildfileNode);
      // Build files are expanded by default, so new ones appear open. Only ids recorded as
      // collapsed stay closed.
      boolean collapsed = path != null && containsPath(state.getCollapsedPaths(), path);
      if (!collapsed) {
        myTree.expandPath(new TreePath(buildfileNode.getPath()));
      }
    }
    selectPaths(state.getSelectedPaths());
  }

  private void selectPaths(@NotNull List<JsbtPersistentPath> paths) {
    List<TreePath> treePaths = new ArrayList<>();
    for (JsbtPersistentPath path : paths) {
      DefaultMutableTreeNode node = findNode(path);
      if (node != null) {
        treePaths.add(new TreePath(node.getPath()));
      }
    }
    // When no saved path resolves, the current selection is left as it is instead of being
    // cleared.
    if (!treePaths.isEmpty()) {
      myTree.setSelectionPaths(treePaths.toArray(new TreePath[0]));
    }
  }

  private static boolean containsPath(@NotNull List<JsbtPersistentPath> paths, @NotNull JsbtPersistentPath path) {
    for (JsbtPersistentPath candidate : paths) {
      // Paths match when their id lists are equal element by element.
      if (candidate.getIds().equals(path.getIds())) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  private JsbtPersistentPath toPersistentPath(@NotNull DefaultMutableTreeNode node) {
    List<String> ids = new ArrayList<>();
    // getPath runs from the root down. The invisible root has no id and is skipped, so a task
    // directly under a build file gives two ids: the build file's and the task's.
    for (Object pathNode : node.getPath()) {
      if (pathNode == myRoot) {
        continue;
      }
      String id = getPersistentId((DefaultMutableTreeNode)pathNode);
      if (id == null) {
        // A single null id makes the whole path unusable.
        return null;
      }
      ids.add(id);
    }
    return new JsbtPersistentPath(ids);
  }

  @Nullable
  private DefaultMutableTreeNode findNode(@NotNull JsbtPersistentPath path) {
    DefaultMutableTreeNode current = myRoot;
    for (String id : path.getIds()) {
      DefaultMutableTreeNode next = null;
      Enumeration<?> children = current.children();
      while (children.hasMoreElements()) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
        // Ids identify a node only among its siblings, so each step searches the children of the
        // current node, and the first match wins.
        if (id.equals(getPersistentId(child))) {
          next = child;
          break;
        }
      }
      if (next == null) {
        return null;
      }
      current = next;
    }
    // An empty id list would end at the root, which is hidden, so it yields null instead.
    return current == myRoot ? null : current;
  }

  private void restoreLayout() {
    if (myLayoutPlace == null) {
      return;
    }
    JsbtTreeLayout layout = getLayoutManager().getLayout(myLayoutPlace);
    if (layout != null) {
      // The selection saved by saveLayout for this place is applied to the freshly built tree.
      selectPaths(layout.getSelectedPaths());
    }
  }

  private void saveLayout() {
    // Saving is skipped when the project is already disposed, because the layout manager is looked
    // up as a project service.
    if (myLayoutPlace == null || myTree == null || myProject.isDisposed()) {
      return;
    }
    List<JsbtPersistentPath> selectedPaths = new ArrayList<>();
    for (DefaultMutableTreeNode node : getSelectedNodes()) {
      JsbtPersistentPath path = toPersistentPath(node);
      if (path != null) {
        selectedPaths.add(path);
      }
    }
    // The top-left corner of the visible area is stored along with the selection.
    Rectangle visibleRect = myTree.getVisibleRect();
    getLayoutManager().add(new JsbtTreeLayout(myLayoutPlace, visibleRect.getLocation(), selectedPaths));
  }

  @NotNull
  private JsbtTreeLayoutManager getLayoutManager() {
    return ServiceManager.getService(myProject, JsbtTreeLayoutManager.class);
  }

  /**
   * @return the text a node stands for, for the speed search and copying
   */
  @Nullable
  public String getPresentableName(@NotNull DefaultMutableTreeNode node) {
    JsbtFileStructure structure = JsbtTree.getUserObject(node, JsbtFileStructure.class);
    if (structure != null) {
      // Build files are shown by their path relative to the project, not by the structure's
      // toString.
      return JsbtUtil.getRelativePath(myProject, structure.getBuildfile());
    }
    // Placeholders and error links give their own text. For a link this is the plain text followed
    // by the link text.
    if (node.getUserObject() instanceof String || node.getUserObject() instanceof TreeCellHyperlink) {
      return node.getUserObject().toString();
    }
    return getPresentableTaskName(node);
  }

  private boolean isBuildfileSelected() {
    List<DefaultMutableTreeNode> nodes = getSelectedNodes();
    // This is true only when exactly one node is selected and it is a build file. A build file
    // selected together with a task gives false.
    return nodes.size() == 1 && JsbtTree.getUserObject(nodes.get(0), JsbtFileStructure.class) != null;
  }

  private boolean runSelectedTasks(@NotNull Executor executor) {
    JsbtTaskSet taskSet = createTaskSetFromSelectedNodes();
    // It returns false when the selection does not form a task set. Then nothing runs and Enter is
    // not consumed.
    if (taskSet == null) {
      return false;
    }
    new JsbtExecutor(myProject, myService, taskSet).execute(executor);
    // The callbacks run only after the configuration has been handed to the executor.
    for (Runnable callback : myActionCallbacks) {
      callback.run();
    }
    return true;
  }

  private void showPopupMenuIfNeeded(@NotNull MouseEvent e) {
    if (!e.isPopupTrigger()) {
      return;
    }
    // Right-clicking an unselected row selects it first so the menu acts on that row.
    // Right-clicking inside the current selection keeps the whole selection.
    TreePath path = myTree.getClosestPathForLocation(e.getX(), e.getY());
    if (path != null && !myTree.isPathSelected(path)) {
      myTree.setSelectionPath(path);
    }
    JPopupMenu menu = new JPopupMenu();
    JsbtTaskSet taskSet = createTaskSetFromSelectedNodes();
    if (taskSet != null) {
      JMenuItem run = new JMenuItem("Run '" + taskSet.getName() + "'");
      run.addActionListener(event -> runSelectedTasks(DefaultRunExecutor.getRunExecutorInstance()));
      menu.add(run);
      JMenuItem debug = new JMenuItem("Debug '" + taskSet.getName() + "'");
      debug.addActionListener(event -> runSelectedTasks(DefaultDebugExecutor.getDebugExecutorInstance()));
      menu.add(debug);
    }
    List<DefaultMutableTreeNode> nodes = getSelectedNodes();
    if (nodes.size() == 1) {
      Navigatable navigatable = createJumpToSourceDescriptor(myProject, nodes.get(0));
      if (navigatable != null) {
        JMenuItem jump = new JMenuItem("Jump to Source");
        jump.addActionListener(event -> navigatable.navigate(true));
        menu.add(jump);
      }
    }
    JMenuItem reload = new JMenuItem(myService.getReloadTasksActionName());
    // The menu is built anew for each trigger, so the disabled state reflects the fetches running
    // at that moment.
    reload.setEnabled(!isReloading());
    // This reloads every build file, including those whose tasks are already listed.
    reload.addActionListener(event -> reloadTasksForAllBuildfiles(false, false));
    menu.add(reload);
    menu.show(myTree, e.getX(), e.getY());
  }

  @Override
  public void dispose() {
    // The layout is saved before myDisposed is set, while the tree still holds the selection.
    saveLayout();
    myDisposed = true;
    // Clearing the callbacks drops this view's references to the actions its owner registered.
    myActionCallbacks.clear();
  }

  private class Renderer extends ColoredTreeCellRenderer {
    @Override
    public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
                                      boolean leaf, int row, boolean hasFocus) {
      if (!(value instanceof DefaultMutableTreeNode)) {
        return;
      }
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      Object userObject = node.getUserObject();
      if (userObject instanceof TreeCellHyperlink) {
        TreeCellHyperlink hyperlink = (TreeCellHyperlink)userObject;
        // The text before the link is drawn as an error, and the link is drawn underlined in blue.
        append(hyperlink.getText(), SimpleTextAttributes.ERROR_ATTRIBUTES);
        append(hyperlink.getHyperlinkText(), LINK_ATTRIBUTES);
        FontMetrics metrics = tree.getFontMetrics(tree.getFont());
        int textWidth = metrics.stringWidth(hyperlink.getText());
        int linkWidth = metrics.stringWidth(hyperlink.getHyperlinkText());
        // The bounds are relative to the cell, and x is the width of the plain text in the tree
        // font. For example, with text 80 px wide and a link 70 px wide, the link spans x 80 to
        // 150. A row height of zero or less means variable row heights, so the font height is used
        // instead.
        hyperlink.setHyperlinkBounds(new Rectangle(textWidth, 0, linkWidth, tree.getRowHeight() > 0 ? tree.getRowHeight() : metrics.getHeight()));
      }
      else if (LOADING.equals(userObject)) {
        append(LOADING, SimpleTextAttributes.GRAYED_ATTRIBUTES);
      }
      else {
        customizeCell(myProject, this, node);
      }
    }
  }
}
