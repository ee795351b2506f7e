/*
 * Shows the Node.js interpreter references in an editable list inside a modal dialog and, on OK,
 * writes the edited set back to each interpreter type. The constructor builds the list, the
 * add/remove/edit toolbar and the popup menu, then fills the list from NodeJsInterpreterRefList.
 * Interpreters added or edited here are kept in myChangesMap, keyed by their ref, and are
 * preferred over resolving the ref again. Call showAndGetSelected after construction: it sets the
 * initial selection, shows the dialog, and on Cancel restores the project interpreter ref that the
 * popup action may have changed.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreterType;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreterType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.actionSystem.ShortcutSet;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.CommonActionsPanel;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ListUtil;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollingUtil;
import com.intellij.ui.SideBorder;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.update.UiNotifyConnector;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsInterpretersDialog extends DialogWrapper {

  /**
   * Key that DialogWrapper uses to remember the dialog's size and position between openings.
   */
  private static final String DIMENSION_SERVICE_KEY = "jetbrains.nodejs.interpreters-dialog";

  private final Project myProject;
  private final DefaultListModel<NodeJsInterpreterRef> myListModel;
  private final JBList<NodeJsInterpreterRef> myList;
  private final boolean myWithRemote;
  private final boolean myWithDownload;
  private final JComponent myCenterPanelComponent;
  /**
   * When true, the dialog picks the project default itself, so the "Set as Project Interpreter"
   * action is left out and nothing is restored on Cancel.
   */
  private final boolean myProjectDefaultField;
  /**
   * Captured at construction only when projectDefaultField is false, so that Cancel can undo
   * SetAsProjectDefaultInterpreterAction; null otherwise.
   */
  private final NodeJsInterpreterRef myPrevProjectInterpreterRef;
  /**
   * Interpreters created or edited in this dialog, keyed by their ref; these take precedence over
   * resolve() and reach the types only on OK.
   */
  private final Map<NodeJsInterpreterRef, NodeJsInterpreter> myChangesMap = new HashMap<>();
  public NodeJsInterpretersDialog(
    @NotNull Project project,
    boolean projectDefaultField,
    boolean withRemote,
    boolean withDownload) {
    super(project, true);
    myProject = project;
    myWithRemote = withRemote;
    myWithDownload = withDownload;
    myListModel = new DefaultListModel<>();
    myList = new JBList<>(myListModel);
    myList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    myList.getEmptyText().setText(getEmptyText());
    // A right-click selects the row under the pointer, so the popup actions, which read the
    // selection, act on that row.
    myList.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
          int row = myList.locationToIndex(e.getPoint());
          // locationToIndex gives -1 when the list is empty, so the selection is left alone.
          if (row >= 0) {
            myList.setSelectedIndex(row);
          }
        }
      }
    });
    myProjectDefaultField = projectDefaultField;
    myPrevProjectInterpreterRef = projectDefaultField
                                  ? null
                                  : NodeJsInterpreterManager.getInstance(project).getInterpreterRef();
    myList.setCellRenderer(new NodeJsInterpreterRenderer(project, false));
    // Remove drops only constant refs, and its updater disables the button unless the lead
    // selected value is a constant ref.
    ToolbarDecorator decorator = ToolbarDecorator.createDecorator(myList)
      .setAddAction(button -> performAddAction(button))
      .setRemoveAction(
        button -> ListUtil.removeSelectedItems(
          myList,
          interpreterRef -> interpreterRef != null && interpreterRef.isConstantRef()))
      .setRemoveActionUpdater(e -> {
        NodeJsInterpreterRef ref = myList.getSelectedValue();
        return ref != null && ref.isConstantRef();
      })
      .setEditAction(button -> editSelected())
      .setEditActionUpdater(e -> isEditAvailable())
      .disableUpDownActions();
    decorator.setPanelBorder(IdeBorderFactory.createBorder(SideBorder.TOP | SideBorder.BOTTOM));
    JPanel decoratorPanel = decorator.createPanel();
    // A double-click edits the row under the same condition as the Edit button.
    new DoubleClickListener() {
      @Override
      protected boolean onDoubleClick(MouseEvent event) {
        if (isEditAvailable()) {
          editSelected();
          return true;
        }
        return false;
      }
    }.installOn(myList);
    decoratorPanel.setPreferredSize(JBUI.size(550, 300));
    // The decorator places the list in a scroll pane; horizontal scrolling is turned off if that
    // pane is found.
    JScrollPane pane = JBScrollPane.findScrollPane(myList);
    if (pane != null) {
      pane.setHorizontalScrollBarPolicy(JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }
    myCenterPanelComponent = decoratorPanel;
    setTitle("Node.js Interpreters");
    // init() must come after myCenterPanelComponent is assigned, because createCenterPanel returns
    // that field.
    init();

    configurePopupHandler();

    fillList();
  }

  private void configurePopupHandler() {
    List<AnAction> actionList = new ArrayList<>();
    // The project-default action exists only when this dialog is not itself choosing the project
    // default.
    if (!myProjectDefaultField) {
      actionList.add(new SetAsProjectDefaultInterpreterAction());
    }
    DefaultActionGroup actionGroup = new DefaultActionGroup(actionList);
    //noinspection ConstantConditions
    for (AnAction action : actionList) {
      // Binds each action's shortcut to the list, so it works without opening the popup.
      action.registerCustomShortcutSet(action.getShortcutSet(), myList);
    }
    PopupHandler.installPopupHandler(
      myList,
      actionGroup,
      ActionPlaces.UNKNOWN,
      ActionManager.getInstance());
  }

  /**
   * @return null if 0 or more than 1 items are selected
   */
  @Nullable
  private NodeJsInterpreterRef getSingleSelectedInterpreterRef() {
    // Min and max are equal both for a single row and for no selection (both -1); in the latter
    // case getSelectedValue returns null.
    if (myList.getMinSelectionIndex() != myList.getMaxSelectionIndex()) {
      return null;
    }
    return myList.getSelectedValue();
  }

  private boolean isEditAvailable() {
    NodeJsInterpreterRef interpreterRef = getSingleSelectedInterpreterRef();
    return interpreterRef != null && interpreterRef.isConstantRef();
  }

  /**
   * Starts from the pending copy in myChangesMap if there is one, otherwise resolves the ref, then
   * lets the interpreter's own type edit it. A non-null result replaces the row and is recorded as
   * a pending change; a null result shows an error balloon.
   */
  private void editSelected() {
    int selectedInd = myList.getSelectedIndex();
    if (selectedInd >= 0) {
      NodeJsInterpreterRef interpreterRef = myListModel.getElementAt(selectedInd);
      if (interpreterRef != null && interpreterRef.isConstantRef()) {
        NodeJsInterpreter interpreter = myChangesMap.get(interpreterRef);
        if (interpreter == null) {
          interpreter = interpreterRef.resolve(myProject);
        }
        if (interpreter == null) {
          return;
        }
        @SuppressWarnings("unchecked")
        NodeJsInterpreterType<NodeJsInterpreter> interpreterType = (NodeJsInterpreterType<NodeJsInterpreter>)interpreter.getType();
        NodeJsInterpreter newInterpreter = interpreterType.edit(myProject, interpreter);
        if (newInterpreter != null) {
          NodeJsInterpreterRef newInterpreterRef = newInterpreter.toRef();
          int index = myListModel.indexOf(newInterpreterRef);
          // If the edited interpreter's ref already sits in another row, that row is selected and
          // overwritten instead; e.g. editing row 2 into the ref held at row 0 replaces row 0 and
          // leaves row 2 unchanged.
          if (index != -1 && index != selectedInd) {
            myList.setSelectedIndex(index);
            selectedInd = index;
          }
          myListModel.set(selectedInd, newInterpreterRef);
          myChangesMap.put(newInterpreterRef, newInterpreter);
        }
        else {
          NodeUIUtil.balloonInfo(
            myProject,
            "Cannot edit selected Node.js interpreter",
            myList.getLocationOnScreen(),
            MessageType.ERROR);
        }
      }
    }
  }

  private void fillList() {
    NodeJsInterpreterRefList list = NodeJsInterpreterRefList.create(myWithRemote, myWithDownload);
    List<NodeJsInterpreterRef> refs = list.getAllAvailableAsRefs(!myProjectDefaultField);
    for (NodeJsInterpreterRef ref : refs) {
      myListModel.addElement(ref);
    }
  }

  @NotNull
  private static String getEmptyText() {
    // Uses the first shortcut of the common Add button, so the hint matches the toolbar's Add key;
    // the fallback text is used when that button has no shortcut.
    ShortcutSet shortcutSet = CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.ADD);
    Shortcut shortcut = ArrayUtil.getFirstElement(shortcutSet.getShortcuts());
    if (shortcut != null) {
      return "Add interpreter with " + KeymapUtil.getShortcutText(shortcut);
    }
    return "No interpreters added";
  }

  @NotNull
  @Override
  protected DialogStyle getStyle() {
    return DialogStyle.COMPACT;
  }

  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myCenterPanelComponent;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myList;
  }

  @Nullable
  @Override
  protected String getHelpId() {
    return "jetbrains.nodejs.interpreters-dialog.helpId";
  }

  @NotNull
  private List<NodeJsInterpreterType> getTypes() {
    return NodeJsInterpreterRefList.getTypes(myWithRemote, myWithDownload);
  }

  @NotNull
  private List<NodeJsInterpreterRef> getInterpreterRefs() {
    List<NodeJsInterpreterRef> interpreterRefs = new ArrayList<>();
    // Copies the model in order and skips null elements.
    for (int i = 0; i < myListModel.size(); i++) {
      NodeJsInterpreterRef interpreterRef = myListModel.elementAt(i);
      if (interpreterRef != null) {
        interpreterRefs.add(interpreterRef);
      }
    }
    return interpreterRefs;
  }

  private void performAddAction(@NotNull AnActionButton button) {
    JBPopup popup = createAddPopup(
      myProject,
      myWithRemote,
      button.getDataContext(),
      interpreter -> {
        NodeJsInterpreterRef interpreterRef = interpreter.toRef();
        myChangesMap.put(interpreterRef, interpreter);
        addIfNeededAndSelect(interpreterRef);
      }
    );
    // Uses the button's preferred popup point when it has one, otherwise lets the popup factory
    // place it from the data context.
    RelativePoint point = button.getPreferredPopupPoint();
    if (point != null) {
      popup.show(point);
    }
    else {
      popup.showInBestPositionFor(button.getDataContext());
    }
  }

  @NotNull
  public static JBPopup createAddPopup(
    @NotNull Project project,
    boolean withRemote,
    @NotNull DataContext dataContext,
    @NotNull Consumer<? super NodeJsInterpreter> callback) {
    // The local type is always listed first; the remote type only when withRemote is set; the WSL
    // type only when it reports itself available.
    List<NodeJsInterpreterType> types = ContainerUtil.newArrayList(new NodeJsInterpreterType[]{NodeJsLocalInterpreterType.getInstance()});
    if (withRemote) {
      types.add(NodeJsRemoteInterpreterType.getInstance());
    }
    if (WslNodeInterpreterType.getInstance().isAvailable()) {
      types.add(WslNodeInterpreterType.getInstance());
    }
    DefaultActionGroup group = new DefaultActionGroup();
    for (NodeJsInterpreterType type : types) {
      group.add(new AddInterpreterTypeAction(project, type, callback));
    }
    // Builds an action popup with no title and no row limit, one entry per type.
    return JBPopupFactory.getInstance().createActionGroupPopup(
      null, group, dataContext, false, true, true, null, -1, null);
  }

  /**
   * @param interpreterToAddAndSelect nullable - not added
   * @return result ref if the dialog result is OK
   */
  @Nullable
  public Ref<NodeJsInterpreterRef> showAndGetSelected(@Nullable NodeJsInterpreterRef interpreterToAddAndSelect) {
    // Null or NO_INTERPRETER_REF starts the dialog with nothing selected; any other ref is added
    // if absent and selected.
    if (interpreterToAddAndSelect != null && !interpreterToAddAndSelect.equals(NodeJsInterpreterField.NO_INTERPRETER_REF)) {
      addIfNeededAndSelect(interpreterToAddAndSelect);
    } else {
      myList.clearSelection();
    }
    if (showAndGet()) {
      // Every type gets an empty entry first, so a type whose interpreters were all removed still
      // receives setInterpreters with an empty list.
      MultiMap<NodeJsInterpreterType, NodeJsInterpreter> group = MultiMap.create();
      for (NodeJsInterpreterType type : getTypes()) {
        group.put(type, new ArrayList<>());
      }
      List<NodeJsInterpreterRef> shownInterpreterRefs = getInterpreterRefs();
      for (NodeJsInterpreterRef interpreterRef : shownInterpreterRefs) {
        // Only constant refs are stored back into the types; other rows are skipped.
        if (!interpreterRef.isConstantRef()) {
          continue;
        }
        NodeJsInterpreter interpreter = myChangesMap.get(interpreterRef);
        if (interpreter == null) {
          interpreter = interpreterRef.resolve(myProject);
        }
        if (interpreter != null) {
          group.putValue(interpreter.getType(), interpreter);
        }
      }
      for (Map.Entry<NodeJsInterpreterType, Collection<NodeJsInterpreter>> entry : group.entrySet()) {
        NodeJsInterpreterType type = entry.getKey();
        type.setInterpreters(new ArrayList<>(entry.getValue()));
      }
      // The Ref wrapper tells OK apart from Cancel: OK with no selection returns a Ref holding
      // null, while Cancel returns null itself.
      return Ref.create(myList.getSelectedValue());
    }
    else {
      // Cancel puts back the project interpreter ref captured in the constructor, undoing any "Set
      // as Project Interpreter" done while the dialog was open.
      if (myPrevProjectInterpreterRef != null) {
        NodeJsInterpreterManager.getInstance(myProject).setInterpreterRef(myPrevProjectInterpreterRef);
      }
      return null;
    }
  }

  private void addIfNeededAndSelect(@NotNull NodeJsInterpreterRef interpreterRef) {
    int index = myListModel.indexOf(interpreterRef);
    if (index == -1) {
      myListModel.addElement(interpreterRef);
      // A new ref is appended, so its index is the last one.
      index = myListModel.size() - 1;
    }
    myList.setSelectedIndex(index);
    int finalIndex = index;
    // Scrolling waits until the list is first shown, because it has no size before then;
    // finalIndex exists because the lambda needs an effectively final value.
    UiNotifyConnector.doWhenFirstShown(myList, () -> ScrollingUtil.ensureIndexIsVisible(myList, finalIndex, 1));
  }

  private class SetAsProjectDefaultInterpreterAction extends DumbAwareAction {

    protected SetAsProjectDefaultInterpreterAction() {
      super("Set as Project Interpreter");
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      NodeJsInterpreterRef interpreterRef = getSingleSelectedInterpreterRef();
      e.getPresentation().setEnabledAndVisible(canUseAsProjectDefaultInterpreterRef(interpreterRef));
    }

    @Contract("null -> false")
    private boolean canUseAsProjectDefaultInterpreterRef(@Nullable NodeJsInterpreterRef interpreterRef) {
      // Project refs are refused, and a ref qualifies only if it resolves to a local interpreter,
      // so remote and unresolved refs are never set as the project interpreter.
      if (interpreterRef == null || interpreterRef.isProjectRef()) {
        return false;
      }
      NodeJsInterpreter interpreter = interpreterRef.resolve(myProject);
      return interpreter instanceof NodeJsLocalInterpreter;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      NodeJsInterpreterRef interpreterRef = getSingleSelectedInterpreterRef();
      if (canUseAsProjectDefaultInterpreterRef(interpreterRef)) {
        NodeJsInterpreterManager.getInstance(myProject).setInterpreterRef(interpreterRef);
        // Repaints so the renderer can show the new project default at once.
        myList.repaint();
      }
    }
  }

  private static class AddInterpreterTypeAction extends DumbAwareAction {
    private final Project myProject;
    private final NodeJsInterpreterType myType;
    private final Consumer<? super NodeJsInterpreter> myCallback;

    AddInterpreterTypeAction(@NotNull Project project, @NotNull NodeJsInterpreterType type,
                             @NotNull Consumer<? super NodeJsInterpreter> callback) {
      // The menu label is built from the type's name, capitalized.
      super("Add " + StringUtil.capitalize(type.getName()) + "...");
      myProject = project;
      myType = type;
      myCallback = callback;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // Nothing is passed to the callback when the type's add dialog returns null.
      NodeJsInterpreter addedInterpreter = myType.showAddDialog(myProject);
      if (addedInterpreter != null) {
        myCallback.consume(addedInterpreter);
      }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      // Types that report themselves unavailable are hidden as well as disabled.
      boolean available = myType.isAvailable();
      e.getPresentation().setEnabledAndVisible(available);
    }
  }

}
