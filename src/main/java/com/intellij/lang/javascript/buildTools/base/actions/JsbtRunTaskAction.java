/*
 * Shows a popup holding the task tree of one registered build-tool service. The service is the one
 * last shown for the project, or else the first service whose file manager reports build files.
 * The chosen service and a weak reference to the open popup are kept as project user data, so a
 * second call does not open another popup and hidePopup can cancel the open one. The popup's
 * toolbar holds a service combo box and add, remove and reload actions. Picking another service
 * closes the popup and opens a new one for that service.
 */
package com.intellij.lang.javascript.buildTools.base.actions;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ShortcutSet;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ArrayUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtRunTaskAction extends AnAction implements DumbAware {

  /**
   * Remembers the service shown last for each project, so the next popup opens on the same tool.
   */
  private static final Key<JsbtService> LAST_SHOWN_SERVICE = Key.create("LAST_SHOWN_SERVICE");
  /**
   * Held weakly, so a stored popup can still be garbage collected. Once it is, getCurrentPopup
   * returns null and a new popup may be shown.
   */
  private static final Key<WeakReference<JBPopup>> CURRENT_POPUP = Key.create("CURRENT_POPUP");

  public JsbtRunTaskAction() {
    super("Run Gulp/Grunt/npm Task");
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // The action is hidden and disabled with no project or with the default project. Otherwise it
    // is visible only when at least one registered service's file manager reports build files.
    Project project = e.getProject();
    if (project == null || project.isDefault()) {
      e.getPresentation().setEnabledAndVisible(false);
      return;
    }
    boolean visible = false;
    for (JsbtService service : JsbtService.EP_NAME.getExtensions()) {
      JsbtFileManager fileManager = service.getFileManager(project);
      if (fileManager.hasBuildfiles()) {
        visible = true;
        break;
      }
    }
    e.getPresentation().setEnabled(true);
    e.getPresentation().setVisible(visible);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null || project.isDefault()) {
      return;
    }
    showPopup(project);
  }

  public static void showPopup(@NotNull Project project) {
    // A popup from an earlier call that is still visible blocks a second one.
    JBPopup popup = getCurrentPopup(project);
    if (popup != null && popup.isVisible()) {
      return;
    }

    JsbtService lastShownService = getLastShownService(project);
    // A remembered service is used only while it still has build files. Otherwise the first
    // service, in extension order, that has build files replaces it.
    if (lastShownService == null || !lastShownService.getFileManager(project).hasBuildfiles()) {
      for (JsbtService service : JsbtService.EP_NAME.getExtensions()) {
        if (service.getFileManager(project).hasBuildfiles()) {
          lastShownService = service;
          break;
        }
      }
    }
    // Only a service found this way is stored. If no service has build files, the first registered
    // service is shown but not stored, so the next call searches again. If no service is
    // registered at all, nothing is shown.
    if (lastShownService != null) {
      setLastShownService(project, lastShownService);
    } else {
      lastShownService = ArrayUtil.getFirstElement(JsbtService.EP_NAME.getExtensions());
    }
    if (lastShownService != null) {
      popup = showPopup(project, lastShownService);
      popup.setRequestFocus(true);
      setCurrentPopup(project, popup);
    }
  }

  @Nullable
  private static JsbtService getLastShownService(@NotNull Project project) {
    return LAST_SHOWN_SERVICE.get(project);
  }

  private static void setLastShownService(@NotNull Project project, @Nullable JsbtService service) {
    LAST_SHOWN_SERVICE.set(project, service);
  }

  @Nullable
  private static JBPopup getCurrentPopup(@NotNull Project project) {
    WeakReference<JBPopup> popupRef = CURRENT_POPUP.get(project);
    return popupRef != null ? popupRef.get() : null;
  }

  private static void setCurrentPopup(@NotNull Project project, @NotNull JBPopup popup) {
    CURRENT_POPUP.set(project, new WeakReference<>(popup));
  }

  public static boolean hidePopup(@NotNull Project project) {
    // Returns true only when it cancelled a visible popup. It returns false when there is no
    // popup, when the popup was collected, or when it is already hidden.
    JBPopup popup = getCurrentPopup(project);
    if (popup != null && popup.isVisible()) {
      popup.cancel();
      return true;
    }
    return false;
  }

  @NotNull
  private static JBPopup showPopup(@NotNull Project project, @NotNull JsbtService service) {
    // Builds a new tree view and popup on every call. The tree view's place string is
    // "tools.popup" followed by the service name.
    JsbtTaskTreeView treeView = service.createTaskTreeView(project, "tools.popup" + service.getName());
    treeView.init();
    Tree tree = treeView.getComponent();

    AnAction[] actions = {
      new JsbtAddBuildfileAction(service, true),
      new JsbtRemoveBuildfileAction(service, treeView),
      new JsbtReloadTasksAction(treeView),
    };
    for (AnAction action : actions) {
      // Each action's shortcuts are registered on the tree, so they work while the tree inside the
      // popup has focus.
      ShortcutSet shortcutSet = action.getShortcutSet();
      action.registerCustomShortcutSet(shortcutSet, tree);
    }

    // The combo box action is created before the popup exists. This reference is filled in after
    // createPopup, and onValueChanged reads it only when a service is picked.
    Ref<JBPopup> popupRef = Ref.create();
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    JsbtServiceComboBoxAction serviceComboBoxAction = new JsbtServiceComboBoxAction(service) {
      @Override
      protected void onValueChanged(@NotNull JsbtService service, @NotNull AnActionEvent e) {
        super.onValueChanged(service, e);
        JBPopup popup = popupRef.get();
        if (popup != null && !popup.isDisposed()) {
          // Reopening waits for the onClosed listener, so the new popup appears only after the old
          // one has closed. The listener then stores the picked service and replaces the stored
          // popup reference with the new popup.
          popup.addListener(new JBPopupAdapter() {
            @Override
            public void onClosed(@NotNull LightweightWindowEvent event) {
              setLastShownService(project, service);
              JBPopup popup = showPopup(project, service);
              setCurrentPopup(project, popup);
            }
          });
          popup.closeOk(null);
        }
      }
    };
    // Ctrl+Alt+Down on the tree invokes the combo box action, which clicks its button to open the
    // list of services.
    serviceComboBoxAction.registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK)), tree);
    serviceComboBoxAction.setSmallVariant(true);
    actionGroup.add(serviceComboBoxAction);
    actionGroup.addSeparator();
    actionGroup.addAll(actions);

    ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("JavaScriptBuildTool", actionGroup, true);
    actionToolbar.setReservePlaceAutoPopupIcon(false);
    actionToolbar.setMinimumButtonSize(new Dimension(22, 22));
    JComponent toolbarComponent = actionToolbar.getComponent();
    // Clears opacity on the toolbar and everything inside it.
    setNotOpaqueRecursively(toolbarComponent);

    JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    // The viewport follows the tree's preferred size, clamped to 250 to 400 wide and 250 to 500
    // high, both scaled. For example, at scale 1 a tree 600 by 100 gets a viewport of 400 by 250.
    Dimension treePrefSize = tree.getPreferredSize();
    scrollPane.getViewport().setPreferredSize(new Dimension(Math.max(JBUIScale.scale(250), Math.min(treePrefSize.width, JBUIScale.scale(400))),
                                                            Math.max(JBUIScale.scale(250), Math.min(treePrefSize.height, JBUIScale.scale(500)))));
    // The cancel callback allows closing only while the modality state equals the one captured
    // here. While a modal dialog changes it, clicks outside do not cancel the popup.
    final ModalityState current = ModalityState.current();
    ComponentPopupBuilder builder = JBPopupFactory.getInstance().createComponentPopupBuilder(scrollPane, tree)
      .setMayBeParent(true)
      .setRequestFocus(true)
      .setFocusable(true)
      .setFocusOwners(new Component[]{tree})
      .setLocateWithinScreenBounds(true)
      .setCancelOnOtherWindowOpen(false)
      .setMovable(true)
      .setResizable(true)
      .setSettingButtons(toolbarComponent)
      .setCancelOnWindowDeactivation(false)
      .setCancelOnClickOutside(true)
      .setCancelCallback(() -> current.equals(ModalityState.current()))
      .setDimensionServiceKey(project, "jetbrains.javascript.buildTools.run-task-popup", true)
      .setMinSize(new Dimension(JBUIScale.scale(200), JBUIScale.scale(200)))
      .setCancelButton(new IconButton("Close", AllIcons.Actions.Close, AllIcons.Actions.CloseHovered));

    JBPopup popup = builder.createPopup();
    popupRef.set(popup);
    // Disposing the popup also disposes the tree view it shows.
    Disposer.register(popup, treeView);
    // The popup closes when the tree view fires its action callback.
    treeView.addActionCallback(() -> popup.closeOk(null));
    popup.showCenteredInCurrentWindow(project);

    return popup;
  }

  //do not paint background. leave it to the popup.
  private static void setNotOpaqueRecursively(@NotNull Component component) {
    // Components that are not JComponents are skipped together with all their children.
    if (component instanceof JComponent) {
      ((JComponent)component).setOpaque(false);
      for (Component c : ((JComponent)component).getComponents()) {
        setNotOpaqueRecursively(c);
      }
    }
  }
}
