/*
 * Builds and registers, on first request, a tool window that shows a build-tool service's task
 * tree inside a panel. setAvailable runs on the event dispatch thread and does its work only once.
 * It registers the window and creates the tree view. It then wires the title-bar actions (add
 * buildfile, remove buildfile, reload, collapse all) with shortcuts bound to the tree, and fills
 * the gear menu with a settings entry, a sort-mode submenu and a wide-screen toggle. show calls
 * setAvailable first, so callers can show the window without making it available beforehand.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.icons.AllIcons;
import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.TreeExpander;
import com.intellij.ide.ui.UISettings;
import com.intellij.lang.javascript.buildTools.base.actions.JsbtAddBuildfileAction;
import com.intellij.lang.javascript.buildTools.base.actions.JsbtReloadTasksAction;
import com.intellij.lang.javascript.buildTools.base.actions.JsbtRemoveBuildfileAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ShortcutSet;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.ui.tree.TreeUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JsbtToolWindowManager {

  private final Project myProject;
  private final String myToolWindowId;
  private final Icon myToolWindowIcon;
  private final String myHelpId;
  private final JsbtService myService;
  /**
   * Null until the first setAvailable call; once assigned, later calls return early, so the window
   * is registered and filled only once.
   */
  private ToolWindow myToolWindow;

  public JsbtToolWindowManager(@NotNull Project project,
                               @NotNull String toolWindowId,
                               @NotNull Icon toolWindowIcon,
                               @NotNull String helpId,
                               @NotNull JsbtService service) {
    myProject = project;
    myToolWindowId = toolWindowId;
    myToolWindowIcon = toolWindowIcon;
    myHelpId = helpId;
    myService = service;
  }

  public void setAvailable() {
    // Because every call is confined to the dispatch thread, the null check and assignment below
    // need no locking.
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (myToolWindow != null) return;

    myToolWindow = createToolWindow(myProject, myToolWindowId, myToolWindowIcon);
    ContentManager contentManager = myToolWindow.getContentManager();

    JsbtTaskTreeView taskTreeView = myService.createTaskTreeView(myProject, null);
    // Initialized before the panel, actions and focus target below are built around its component.
    taskTreeView.init();

    JsbtToolWindowPanel panel = new JsbtToolWindowPanel(taskTreeView, myHelpId);

    AnAction[] titleActions = new AnAction[]{
      new JsbtAddBuildfileAction(myService, false),
      new JsbtRemoveBuildfileAction(myService, taskTreeView),
      new JsbtReloadTasksAction(taskTreeView),
      createCollapseAllAction(taskTreeView)
    };
    // Binding each action's shortcut set to the tree component lets the shortcuts fire while focus
    // is in the tree, not only through the title-bar buttons.
    for (AnAction action : titleActions) {
      ShortcutSet shortcutSet = action.getShortcutSet();
      action.registerCustomShortcutSet(shortcutSet, taskTreeView.getComponent());
    }
    // Title actions and gear actions are only available on ToolWindowEx, so the registered window
    // is cast to it.
    ToolWindowEx toolWindowEx = (ToolWindowEx)myToolWindow;
    toolWindowEx.setTitleActions(titleActions);

    DefaultActionGroup actionGroup = new DefaultActionGroup(new ShowSettingsAction());
    // The true flag makes this a popup group, so the two sort modes show up as a "Sort by" submenu
    // inside the gear menu.
    DefaultActionGroup sortActionGroup = new DefaultActionGroup("Sort by", true);
    sortActionGroup.add(new ToggleSortingModeAction(JsbtSortingMode.DEFINITION_ORDER, taskTreeView));
    sortActionGroup.add(new ToggleSortingModeAction(JsbtSortingMode.NAME, taskTreeView));
    actionGroup.add(sortActionGroup);
    actionGroup.add(new WideScreenToolWindowLayout());

    toolWindowEx.setAdditionalGearActions(actionGroup);

    Content content = contentManager.getFactory().createContent(panel, "", true);
    // Registering the tree view as a child of the content disposes it together with the content.
    Disposer.register(content, taskTreeView);
    // The window hides when its content is empty, so letting the user close this single content
    // would hide the whole window.
    content.setCloseable(false);
    content.setPreferredFocusableComponent(panel.getPreferredFocusedComponent());

    contentManager.addContent(content);
    contentManager.setSelectedContent(content);

    myToolWindow.setAvailable(true, null);
  }

  @NotNull
  private static AnAction createCollapseAllAction(@NotNull final JsbtTaskTreeView taskTreeView) {
    AnAction collapseAllAction = CommonActionsManager.getInstance().createCollapseAllAction(new TreeExpander() {
      @Override
      public boolean canExpand() {
        return false;
      }

      @Override
      public void collapseAll() {
        TreeUtil.collapseAll(taskTreeView.getComponent(), 0);
      }

      @Override
      public boolean canCollapse() {
        return true;
      }
    }, taskTreeView.getComponent());
    // The same icon is used for the normal and hovered states.
    collapseAllAction.getTemplatePresentation().setIcon(AllIcons.Actions.Collapseall);
    collapseAllAction.getTemplatePresentation().setHoveredIcon(AllIcons.Actions.Collapseall);
    return collapseAllAction;
  }

  @NotNull
  private static ToolWindow createToolWindow(@NotNull Project project,
                                             @NotNull String id,
                                             @NotNull Icon icon) {
    // The project is passed as the parent disposable, tying the registration to the project's
    // lifetime; the window is anchored on the left.
    ToolWindow toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(id, true, ToolWindowAnchor.LEFT, project, true, true);
    toolWindow.setToHideOnEmptyContent(true);
    toolWindow.setIcon(icon);

    return toolWindow;
  }

  /**
   * Activation, which also moves focus, happens only when requested and when the window is not
   * already active.
   */
  public void show(boolean alsoActivate) {
    setAvailable();
    myToolWindow.show(null);
    if (alsoActivate && !myToolWindow.isActive()) {
      myToolWindow.activate(null);
    }
  }

  /**
   * Gear entry whose name and icon come from the service; it opens the service's task listing
   * settings dialog for this project.
   */
  private class ShowSettingsAction extends DumbAwareAction {
    ShowSettingsAction() {
      super(myService.getToolWindowSettingsActionName(), null, myService.getIcon());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      myService.showTaskListingSettingsDialog(myProject, null);
    }
  }

  /**
   * One instance exists per sorting mode; it shows as selected when the tree's current mode equals
   * its own.
   */
  private static class ToggleSortingModeAction extends ToggleAction implements DumbAware {

    private final JsbtSortingMode mySortingMode;
    private final JsbtTaskTreeView myTaskTreeView;

    ToggleSortingModeAction(@NotNull JsbtSortingMode sortingMode, @NotNull JsbtTaskTreeView taskTreeView) {
      super(sortingMode.getDisplayName());
      mySortingMode = sortingMode;
      myTaskTreeView = taskTreeView;
    }

    public boolean isSelected(@NotNull AnActionEvent e) {
      return myTaskTreeView.getSortingMode() == mySortingMode;
    }

    /**
     * The state is ignored, so clicking an entry always switches to its mode and clicking the
     * active one keeps it, making the entries behave like radio buttons.
     */
    public void setSelected(@NotNull AnActionEvent e, boolean state) {
      myTaskTreeView.setSortingMode(mySortingMode);
    }
  }

  /**
   * Toggles the global IDE wide-screen tool window layout setting, not anything specific to this
   * window.
   */
  private static class WideScreenToolWindowLayout extends ToggleAction implements DumbAware {

    WideScreenToolWindowLayout() {
      super(IdeBundle.message("checkbox.widescreen.tool.window.layout"));
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent e) {
      return UISettings.getInstance().getWideScreenSupport();
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean state) {
      UISettings uiSettings = UISettings.getInstance();
      boolean prev = uiSettings.getWideScreenSupport();
      // Listeners are notified only when the value actually changes, which avoids a needless UI
      // refresh.
      if (prev != state) {
        uiSettings.setWideScreenSupport(state);
        uiSettings.fireUISettingsChanged();
      }
    }
  }
}
