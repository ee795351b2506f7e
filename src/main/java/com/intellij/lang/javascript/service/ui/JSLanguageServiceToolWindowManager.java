/*
 * Manages one project tool window that shows console views of language-service processes and two
 * error lists: one for the current check and one for project-wide results. init() registers the
 * window lazily and builds the current-errors tab. connectToProcessHandler and
 * disconnectFromProcessHandler keep one console per service id in myServiceConsoles and mark
 * soft-disconnected ids in myDisconnectedConsoles. Those two collections decide the empty-panel
 * text and whether resetToolWindow may unregister the window. logCurrentErrors and
 * logProjectErrors rebuild a panel's tree from a result list. Most public entry points assert the
 * event dispatch thread, and the fields are volatile while the lifecycle methods are synchronized.
 */
package com.intellij.lang.javascript.service.ui;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.icons.AllIcons;
import com.intellij.ide.errorTreeView.ErrorTreeElement;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.impl.ContentImpl;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;
import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.ui.StatusText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceToolWindowManager implements Disposable {

  /**
   * createCurrentErrorsPanel uses this as progress text. A single space is not empty to
   * StringUtil.isEmpty, so the panel gets real progress text rather than cleared progress data,
   * and nothing visible is written.
   */
  public static final String EMPTY_TEXT = " ";
  /**
   * parseCategory returns this only for the "hide" category, and logErrorsImpl skips such entries.
   * It cannot clash with the other codes parseCategory returns.
   */
  private static final int IGNORE_CODE = -1;

  @NotNull
  protected final Project myProject;
  @Nullable
  private volatile NewErrorTreeViewPanel myCurrentErrorTreeViewPanel;
  /**
   * Built lazily by createProjectErrorsPanel and set back to null by that panel's close, so the
   * next logProjectErrors call builds a new tab.
   */
  private volatile NewErrorTreeViewPanel myProjectErrorTreeViewPanel;
  /**
   * resetToolWindow nulls myToolWindow but leaves this flag true, which is why init checks both
   * before returning early.
   */
  private volatile boolean myInitialized;
  /**
   * Set at the end of dispose, so a later connectToProcessHandler call creates no console.
   */
  private volatile boolean myDisposed = false;
  @Nullable
  protected volatile ToolWindow myToolWindow;
  @NotNull
  protected final String myHelpId;
  @Nullable
  private final LayeredIcon myIcon;
  @Nullable
  private final Icon myErrorIcon;
  @Nullable
  private final AnAction[] myCommonActions;
  @NotNull
  private final String myToolWindowName;
  /**
   * Copy of the list last drawn into the current-errors panel. logCurrentErrors skips redrawing
   * when new results equal it, and the clearing paths set it to null so the next call always
   * redraws.
   */
  @Nullable
  private volatile List<JSAnnotationError> myLastResult; // for current checker
  /**
   * Keyed by service id. A soft-disconnected console stays here until it is replaced or closed, so
   * this map alone does not tell whether a service is running.
   */
  protected final Map<@NotNull String, @NotNull JSLanguageServiceConsole> myServiceConsoles = ContainerUtil.newConcurrentMap();
  /**
   * Ids that are still in myServiceConsoles but were disconnected without closing.
   * hasActiveConsoles subtracts this set's size from the map's size.
   */
  private final Set<String> myDisconnectedConsoles = ContainerUtil.newConcurrentSet();

  public JSLanguageServiceToolWindowManager(@NotNull Project project,
                                            @NotNull String toolWindowName,
                                            @NotNull String helpId,
                                            @Nullable Icon icon,
                                            @Nullable AnAction... commonPanelActions) {
    myProject = project;
    myToolWindowName = toolWindowName;
    myHelpId = helpId;
    myCommonActions = commonPanelActions;
    // Two variants are built from the same raw icon, and logCurrentErrors swaps between them
    // depending on whether the results hold an "error" entry.
    myIcon = createIcon(icon, false);
    myErrorIcon = createIcon(icon, true);
  }

  /**
   * Layer 0 is the raw icon. Layer 1 is either the error point or an empty icon of the error
   * point's size, so both variants share the same dimensions and swapping them does not resize the
   * stripe button.
   */
  private static @Nullable LayeredIcon createIcon(@Nullable Icon rawIcon, boolean error) {
    if (rawIcon == null) {
      return null;
    }
    LayeredIcon icon = new LayeredIcon(2);
    icon.setIcon(rawIcon,  0);
    Icon errorIcon = AllIcons.Ide.ErrorPoint;
    icon.setIcon(error ? errorIcon : EmptyIcon.create(errorIcon), 1, 4);
    return icon;
  }

  /**
   * Hook for subclasses: when it returns true, each new current-errors panel starts with a
   * progress area.
   */
  public boolean needActivateProgressPanel() {
    return false;
  }

  /**
   * Null or empty text clears the progress data, while any other text is shown. Before the
   * current-errors panel exists, nothing happens.
   */
  public void setProgressText(@Nullable String text) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    NewErrorTreeViewPanel myErrorPanel = myCurrentErrorTreeViewPanel;
    if (myErrorPanel == null) {
      return;
    }

    if (StringUtil.isEmpty(text)) {
      myErrorPanel.clearProgressData();
    } else {
      myErrorPanel.setProgressText(text);
    }
  }

  /**
   * Any previous console for the same id is retired before the new one is stored. If it was not
   * yet marked disconnected, it is first soft-disconnected (which adds the id to the set) and the
   * id is then removed again. Either way the id is absent from myDisconnectedConsoles afterwards,
   * so the new console counts as active.
   */
  public synchronized void connectToProcessHandler(@NotNull String serviceId, @NotNull ProcessHandler handler) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    if (myProject.isDisposed() || !myProject.isOpen() || myDisposed) {
      return;
    }

    init();
    // Drops the errors and the cached result of any earlier run, so they are not shown against the
    // new process.
    cleanErrorsPanel();
    JSLanguageServiceQueue.LOGGER.debug("Creating language service " + myToolWindowName);
    assert myToolWindow != null;
    var toolWindow = myToolWindow;
    if (toolWindow != null) {
      ConsoleViewImpl console = createConsole();
      console.attachToProcess(handler);
      JSConsoleViewPanel consolePanel =
        new JSConsoleViewPanel(myProject, myHelpId, null, console, getConsoleActions());
      JSLanguageServiceConsole oldConsole = myServiceConsoles.get(serviceId);
      if (oldConsole != null) {
        if (!myDisconnectedConsoles.remove(serviceId)) { //if not detached
          JSLanguageServiceQueue.LOGGER.debug(
            "Old console wasn't disconnected. Tool window: " + myToolWindowName + " id: " + serviceId
          );
          try {
            // A failure here is only logged at debug level, so the old console is still disposed
            // and replaced below.
            disconnectFromProcessHandler(serviceId, false);
          } catch (Exception ex) {
            JSLanguageServiceQueue.LOGGER.debug("Error while dispose: " + serviceId);
          }
          myDisconnectedConsoles.remove(serviceId);
        }
        disposePreviousConsole(oldConsole);
      }
      // put replaces the map entry, so each service id maps to at most one console.
      myServiceConsoles.put(serviceId,
                            new JSLanguageServiceConsole(serviceId, toolWindow, console, consolePanel));
      // With the new console counted as active, the empty text changes from "not started" to the
      // default no-errors text.
      updateCurrentErrorsEmptyText(createOrGetCurrentTreeViewPanel());
    }
  }

  @Nullable
  protected AnAction @Nullable [] getConsoleActions() {
    return myCommonActions;
  }

  /**
   * Subclasses may override this to supply a different console. The default searches the project's
   * whole scope for links.
   */
  protected @NotNull ConsoleViewImpl createConsole() {
    return new ConsoleViewImpl(myProject, GlobalSearchScope.allScope(myProject), true, false);
  }

  public void show() {
    ToolWindow toolWindow = myToolWindow;
    if (toolWindow != null) {
      toolWindow.show(null);
    }
  }

  /**
   * Waits until the project is initialized, then runs on the event dispatch thread unless the
   * project has been disposed by then. The tool window is created only when checkInit accepts this
   * manager, but highlighting is restarted in both cases.
   */
  public void lazyInit(@NotNull Condition<JSLanguageServiceToolWindowManager> checkInit) {
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(
      () -> ApplicationManager.getApplication().invokeLater(() -> {
        if (checkInit.value(this)) {
          init();
        }
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }, myProject.getDisposed()));
  }

  /**
   * Idempotent while a tool window exists. After resetToolWindow has nulled the window, a call
   * registers it again at the bottom anchor and rebuilds the default panels.
   */
  public synchronized void init() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (myProject.isDisposed()) return;
    if (myInitialized && myToolWindow != null) return;

    ToolWindowManager manager = ToolWindowManager.getInstance(myProject);
    //noinspection deprecation
    ToolWindow toolWindow =
      manager.registerToolWindow(myToolWindowName, true, ToolWindowAnchor.BOTTOM, myProject, true);
    toolWindow.setIcon(myIcon);
    myToolWindow = toolWindow;
    myInitialized = true;
    JSLanguageServiceQueue.LOGGER.debug("Initialized tool window " + myToolWindowName);
    initDefaultPanels(toolWindow);
  }

  /**
   * Subclasses can override this to add more tabs; the default only adds the current-errors tab.
   */
  protected void initDefaultPanels(ToolWindow toolWindow) {
    createCurrentTreeViewPanel();
  }

  /**
   * Does nothing if the panel already exists or init has not produced a window; otherwise it
   * builds the tab and selects it.
   */
  private void createCurrentTreeViewPanel() {
    if (myCurrentErrorTreeViewPanel != null) {
      return;
    }
    ToolWindow toolWindow = myToolWindow;
    if (!myInitialized || toolWindow == null) {
      return;
    }
    ContentImpl content = createCurrentErrorContent(toolWindow);
    toolWindow.getContentManager().setSelectedContent(content);
  }

  /**
   * The panel's close() needs its own Content, but the Content can only be made after the panel.
   * The Ref is therefore created empty, handed to the panel and filled afterwards. The tab is
   * inserted at index 0 so it is always the first tab.
   */
  private ContentImpl createCurrentErrorContent(ToolWindow toolWindow) {
    Ref<ContentImpl> content = new Ref<>();
    NewErrorTreeViewPanel errorTreeViewPanel = createCurrentErrorsPanel(toolWindow, content);
    Disposer.register(myProject, errorTreeViewPanel);
    final ContentImpl contentImpl = new ContentImpl(errorTreeViewPanel, getCurrentErrorsTitle(), false);
    contentImpl.setHelpId(myHelpId);
    contentImpl.setCloseable(false);
    content.set(contentImpl);
    //noinspection deprecation
    toolWindow.getContentManager().addContent(content.get(), 0);
    myCurrentErrorTreeViewPanel = errorTreeViewPanel;
    return content.get();
  }

  protected @NotNull String getCurrentErrorsTitle() {
    return "Errors";
  }

  protected final @Nullable NewErrorTreeViewPanel getCurrentErrorTreeViewPanel() {
    return myCurrentErrorTreeViewPanel;
  }

  protected @NotNull String getProjectErrorsTitle() {
    return "Project Errors";
  }

  /**
   * The panel receives a callback that clears myLastResult, and its close() rebuilds the tab
   * instead of removing it for good.
   */
  protected @NotNull JSLanguageServiceErrorTreeViewPanel createCurrentErrorsPanel(ToolWindow toolWindow,
                                                                                  Ref<ContentImpl> content) {
    JSLanguageServiceErrorTreeViewPanel panel =
      new JSLanguageServiceErrorTreeViewPanel(myProject, myHelpId, () -> myLastResult = null,
                                              getErrorPanelLeftActions(), getErrorPanelRightActions(false)) {
        @Override
        public void close() {
          closeCurrentErrorsPanel(toolWindow, content);
        }
      };
    if (needActivateProgressPanel()) {
      panel.setProgressText(EMPTY_TEXT);
    }
    updateCurrentErrorsEmptyText(panel);
    return panel;
  }

  /**
   * Closing acts as a reset. After the window hides, it restores the normal icon, removes and
   * disposes the old tab, and adds a fresh current-errors tab that replaces
   * myCurrentErrorTreeViewPanel. The tab therefore never disappears.
   */
  protected void closeCurrentErrorsPanel(ToolWindow toolWindow, Ref<ContentImpl> content) {
    toolWindow.hide(() -> {
      myLastResult = null;
      toolWindow.setIcon(myIcon);
      ContentImpl oldContent = content.get();
      if (oldContent != null) {
        toolWindow.getContentManager().removeContent(oldContent, true);
      }
      final ContentImpl newContentImpl = createCurrentErrorContent(toolWindow);
      toolWindow.getContentManager().setSelectedContent(newContentImpl);
    });
  }

  /**
   * all is true for the project-errors panel and false for the current-errors panel.
   */
  protected AnAction @NotNull [] getErrorPanelRightActions(boolean all) {
    return AnAction.EMPTY_ARRAY;
  }

  protected AnAction @Nullable[] getErrorPanelLeftActions() {
    return myCommonActions;
  }

  /**
   * Calls init first so a window exists to rename. For example, a window named "Lint" with newName
   * "main" gets the stripe title "Lint main", and a blank newName restores "Lint".
   */
  public void setName(@Nullable String newName) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    init();
    setNameNoInit(newName);
    updateCurrentErrorsEmptyText(createOrGetCurrentTreeViewPanel());
  }

  private void setNameNoInit(@Nullable String newName) {
    ToolWindow window = myToolWindow;
    if (window == null) {
      return;
    }

    final String fullName;
    if (StringUtil.isEmptyOrSpaces(newName)) {
      fullName = myToolWindowName;
    } else {
      fullName = myToolWindowName + " " + newName;
    }
    window.setStripeTitle(fullName);
  }

  /**
   * Returns the existing project panel or builds one. Unlike the current-errors tab, this tab is
   * appended at the end. It returns null when init could not produce a window, for example when
   * the project is disposed.
   */
  private @Nullable NewErrorTreeViewPanel createProjectErrorsPanel() {
    ApplicationManager.getApplication().assertIsDispatchThread();

    NewErrorTreeViewPanel panel = myProjectErrorTreeViewPanel;
    if (panel != null) return panel;
    ToolWindow toolWindow = myToolWindow;
    if (toolWindow == null) {
      init();
      toolWindow = myToolWindow;
    }
    if (toolWindow == null) return null;
    Ref<ContentImpl> content = new Ref<>();
    NewErrorTreeViewPanel errorTreeViewPanel = createProjectErrorsPanel(toolWindow, content);
    Disposer.register(myProject, errorTreeViewPanel);
    final ContentImpl contentImpl = new ContentImpl(errorTreeViewPanel, getProjectErrorsTitle(), false);
    contentImpl.setHelpId(myHelpId);
    contentImpl.setCloseable(false);
    content.set(contentImpl);
    //noinspection deprecation
    toolWindow.getContentManager().addContent(content.get());
    myProjectErrorTreeViewPanel = errorTreeViewPanel;
    return errorTreeViewPanel;
  }

  /**
   * close() clears the field at once, so a call arriving while the window hides already builds a
   * new panel. The old tab is removed and its panel disposed only once hiding completes.
   */
  protected @NotNull JSLanguageServiceErrorTreeViewPanel createProjectErrorsPanel(ToolWindow toolWindow,
                                                                                  Ref<ContentImpl> content) {
    return new JSLanguageServiceErrorTreeViewPanel(myProject, myHelpId, null,
                                                   getErrorPanelLeftActions(),
                                                   getErrorPanelRightActions(true)) {
      @Override
      public void close() {
        NewErrorTreeViewPanel oldPanel = myProjectErrorTreeViewPanel;
        myProjectErrorTreeViewPanel = null;
        toolWindow.hide(() -> {
          ContentImpl oldContent = content.get();
          if (oldContent != null) {
            toolWindow.getContentManager().removeContent(oldContent, true);
          }
          if (oldPanel != null) {
            Disposer.dispose(oldPanel);
          }
        });
      }
    };
  }

  /**
   * With closeAssociatedConsoleView the console is dropped and disposed. Otherwise it stays but is
   * marked disconnected; Set.add returns false on repeats, so "Disconnected" is printed only once.
   * When a console exists, setProgressText asserts the event dispatch thread, so such calls must
   * come from it.
   */
  public void disconnectFromProcessHandler(@NotNull String serviceId, boolean closeAssociatedConsoleView) {
    JSLanguageServiceConsole console = myServiceConsoles.get(serviceId);
    if (console != null) {
      if (closeAssociatedConsoleView) {
        myServiceConsoles.remove(serviceId);
        myDisconnectedConsoles.remove(serviceId);
        disposePreviousConsole(console);
      } else {
        if (myDisconnectedConsoles.add(serviceId)) {
          console.print("\nDisconnected");
        }
      }
      setProgressText(null);
    }
  }

  private static void disposePreviousConsole(@NotNull JSLanguageServiceConsole console) {
    Disposer.dispose(console);
  }

  /**
   * Unlike logCurrentErrors, this does not compare with earlier results: every call clears and
   * refills the project panel.
   */
  public void logProjectErrors(@NotNull ImmutableList<JSAnnotationError> results, boolean setActive) {
    NewErrorTreeViewPanel panel = createProjectErrorsPanel();
    if (panel == null) {
      return;
    }
    logErrorsImpl(panel, results);
    ToolWindow window = myToolWindow;
    if (window == null) {
      return;
    }
    if (setActive) {
      setActivePanel(panel, window);
    }
  }

  /**
   * Finds the tab by identity of its component. show() runs even when no tab matches.
   */
  private void setActivePanel(NewErrorTreeViewPanel panel, ToolWindow window) {
    for (Content content : window.getContentManager().getContents()) {
      if (content.getComponent() == panel) {
        window.getContentManager().setSelectedContent(content);
        break;
      }
    }
    show();
  }

  protected NewErrorTreeViewPanel createOrGetCurrentTreeViewPanel() {
    init();
    return myCurrentErrorTreeViewPanel;
  }

  /**
   * Results are copied into an ArrayList, so the comparison with myLastResult is by elements and
   * later changes to the caller's list do not reach the cache. The error icon test is
   * case-sensitive: categories ["warning", "ERROR"] keep the normal icon, while parseCategory
   * lowercases and sorts "ERROR" into the default code.
   */
  public void logCurrentErrors(@NotNull List<JSAnnotationError> results, boolean setActive) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    NewErrorTreeViewPanel errorTreeViewPanel = createOrGetCurrentTreeViewPanel();
    if (errorTreeViewPanel == null) return;

    ToolWindow toolWindow = myToolWindow;
    if (myInitialized) {
      ArrayList<JSAnnotationError> list = new ArrayList<>(results);
      if (!list.equals(myLastResult)) {
        logErrorsImpl(errorTreeViewPanel, list);
        myLastResult = list;
        if (toolWindow != null && myIcon != null) {
          Icon icon = toolWindow.getIcon();
          Icon iconToSet = list.size() > 0 && list.stream().anyMatch(el -> "error".equals(el.getCategory())) ? myErrorIcon : myIcon;
          if (icon != iconToSet) {
            toolWindow.setIcon(iconToSet);
          }
        }
      }
    }
    // Selection and showing happen even when the results were unchanged and nothing was redrawn.
    if(toolWindow != null && setActive) {
      setActivePanel(errorTreeViewPanel, toolWindow);
    }
  }

  /**
   * The tree is cleared, refilled and then redrawn once. An entry whose path is null or not found
   * in the local file system is still added, with no file attached.
   */
  private void logErrorsImpl(NewErrorTreeViewPanel errorTreeViewPanel, List<JSAnnotationError> list) {
    errorTreeViewPanel.getErrorViewStructure().clear();
    for (JSAnnotationError compilerResult : list) {
      String path = compilerResult.getAbsoluteFilePath();
      VirtualFile file = null;
      if (path != null) {
        path = FileUtil.toSystemIndependentName(path);
        file = LocalFileSystem.getInstance().findFileByPath(path);
      }
      int category = parseCategory(compilerResult);
      if (category != IGNORE_CODE) {
        doAddMessage(errorTreeViewPanel, compilerResult, file, category);
      }
    }
    errorTreeViewPanel.updateTree();
  }

  // maps the category name to the message type of the error tree view panel
  private static int parseCategory(@NotNull JSAnnotationError compilerResult) {
    final String category = compilerResult.getCategory();
    if (category == null) {
      return 4;
    }

    // Lowercasing makes "Warning" and "WARNING" match. Names not listed, including "error", fall
    // to the same default code as a null category.
    switch (StringUtil.toLowerCase(category)) {
      case "hide":
        return IGNORE_CODE;
      case "info":
        return 3;
      case "warning":
        return 5;
      default:
        return 4;
    }
  }

  /**
   * A null description becomes one empty line. A description "a\nb" becomes two message lines, "a"
   * and "b", at the entry's line and column.
   */
  protected void doAddMessage(@NotNull NewErrorTreeViewPanel errorTreeViewPanel,
                              @NotNull JSAnnotationError compilerResult,
                              @Nullable VirtualFile file,
                              int category) {
    final String description = StringUtil.notNullize(compilerResult.getDescription());
    String[] messages = description.split("\n");
    errorTreeViewPanel.addMessage(category, messages,
                                  file,
                                  compilerResult.getLine(),
                                  compilerResult.getColumn(), null);
  }

  /**
   * Consoles are disposed and the map cleared first, so the empty-map guard in resetToolWindow
   * passes and the tool window is unregistered.
   */
  @Override
  public synchronized void dispose() {
    disposeConsoles();
    resetToolWindow();
    myDisposed = true;
  }

  /**
   * A failure disposing one console is logged and the loop goes on, so the remaining consoles are
   * still disposed. myDisconnectedConsoles is not cleared here.
   */
  private synchronized void disposeConsoles() {
    for (JSLanguageServiceConsole console : myServiceConsoles.values()) {
      try {
        if (console != null) {
          Disposer.dispose(console);
        }
      }  catch (Exception ex) {
        JSLanguageServiceQueue.LOGGER.error(ex.getMessage(), ex);
      }
    }

    myServiceConsoles.clear();
  }

  /**
   * Also clears myLastResult, so the next logCurrentErrors call redraws even the same results.
   */
  public void cleanErrorsPanel() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    NewErrorTreeViewPanel errorTreeViewPanel = myCurrentErrorTreeViewPanel;
    if (errorTreeViewPanel != null) {
      errorTreeViewPanel.getErrorViewStructure().clear();
      errorTreeViewPanel.updateTree();
      myLastResult = null;
      updateCurrentErrorsEmptyText(errorTreeViewPanel);
    }
  }

  /**
   * Shows "not started" text while no console is active, and the default no-errors text otherwise.
   */
  protected void updateCurrentErrorsEmptyText(@NotNull NewErrorTreeViewPanel panel) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (!hasActiveConsoles()) {
      setNotStartedText(panel);
    } else {
      panel.getEmptyText().setText(JSLanguageServiceErrorTreeViewPanel.getDefaultNoErrorsText());
    }
  }
  
  /**
   * With 2 consoles in the map and 1 of them disconnected, 2 - 1 = 1 > 0 gives true. With 1
   * console that is disconnected, 1 - 1 = 0 gives false.
   */
  protected final boolean hasActiveConsoles() {
    return myServiceConsoles.size() - myDisconnectedConsoles.size() > 0;
  }

  private static void setNotStartedText(@NotNull NewErrorTreeViewPanel panel) {
    StatusText text = panel.getEmptyText();
    text.clear();
    text.setText(JSBundle.message("javascript.language.service.tracking.is.not.started"));
  }

  /**
   * Does nothing for the default project or while any console, even a disconnected one, is in the
   * map. The window is unregistered only for a project that is not disposed, but both panels are
   * disposed and all window state is nulled in either case.
   */
  public synchronized void resetToolWindow() {
    if (myProject.isDefault()) return;
    if (!myServiceConsoles.isEmpty()) {
      return;
    }
    if (!myProject.isDisposed()) {
      ApplicationManager.getApplication().assertIsDispatchThread();
      ToolWindowManager.getInstance(myProject).unregisterToolWindow(myToolWindowName);
    }
    NewErrorTreeViewPanel panel = myCurrentErrorTreeViewPanel;
    if(panel != null) {
      Disposer.dispose(panel);
    }
    NewErrorTreeViewPanel allErrorTreeViewPanel = myProjectErrorTreeViewPanel;
    if(allErrorTreeViewPanel != null) {
      Disposer.dispose(allErrorTreeViewPanel);
    }
    myProjectErrorTreeViewPanel = null;
    myToolWindow = null;
    myCurrentErrorTreeViewPanel = null;
    myLastResult = null;
  }

  /**
   * Keeps the window registered and returns early if there is no window or a console is still
   * active. Otherwise it restores the normal icon, clears the errors and resets the stripe title.
   * cleanErrorsPanel asserts the event dispatch thread.
   */
  public synchronized void partiallyResetToolWindow() {
    ToolWindow window = myToolWindow;
    if (window == null) {
      return;
    }
    if (hasActiveConsoles()) {
      return;
    }
    window.setIcon(myIcon);
    cleanErrorsPanel();
    setNameNoInit(null);
  }

  /**
   * Returns null when no tab is selected or the selected tab is not an error panel, such as a
   * console tab.
   */
  public @Nullable ErrorTreeElement getSelectedElement() {
    ToolWindow toolWindow = myToolWindow;
    if (toolWindow != null) {
      Content selectedContent = toolWindow.getContentManager().getSelectedContent();
      if (selectedContent != null) {
        JComponent contentComponent = selectedContent.getComponent();
        if (contentComponent instanceof JSLanguageServiceErrorTreeViewPanel) {
          return ((JSLanguageServiceErrorTreeViewPanel)contentComponent).getSelectedErrorTreeElement();
        }
      }
    }
    return null;
  }
}
