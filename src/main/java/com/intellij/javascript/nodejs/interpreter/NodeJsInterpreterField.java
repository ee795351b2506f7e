/*
 * A combo box with a browse button for picking a Node.js interpreter reference, ending in an
 * "Add..." entry that opens an add popup, while the browse button opens the interpreters dialog.
 * The item list starts with only the empty ref and is rebuilt lazily: requestDropDownListUpdate
 * registers a one-shot listener that refills the items the next time the drop-down opens.
 * Selections reach handleSelectedItemChange through the combo's item listener. That method
 * remembers the last real selection and notifies the registered change listeners with the resolved
 * interpreter. While the list is being rebuilt, item-state events are switched off, so replacing
 * the items does not count as a selection change.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.ide.DataManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.Ref;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.JBColor;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsInterpreterField extends ComponentWithBrowseButton<ComboBox> {
  private static final Logger LOG = Logger.getInstance(NodeJsInterpreterField.class);
  /**
   * Sentinel for the trailing "Add..." entry, recognised by identity (==) and never kept as the
   * remembered selection.
   */
  private static final NodeJsInterpreterRef ADD_INTERPRETER = NodeJsInterpreterRef.create("#Add interpreter");
  /**
   * Empty-named ref that is the initial item and the fallback when the combo reports no selection.
   */
  static final NodeJsInterpreterRef NO_INTERPRETER_REF = NodeJsInterpreterRef.create("");

  private final Project myProject;
  private final KeyEventAwareComboBox myComboBox;
  private final NodeJsInterpreterComboBoxModel myModel;
  private final boolean myWithRemote;
  private final boolean myWithDownload;
  /**
   * A copy-on-write list lets listeners be added while a notification loop is iterating over it.
   */
  private final List<NodeJsInterpreterChangeListener> myChangeListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  /**
   * Last real selection, restored when the "Add..." entry is picked and compared by reference to
   * skip notifying on a repeated selection.
   */
  private NodeJsInterpreterRef myLastSelectedItem = NO_INTERPRETER_REF;
  /**
   * Keeps at most one one-shot popup listener registered until the drop-down next opens.
   */
  private boolean myDropDownListUpdateRequested = false;

  public NodeJsInterpreterField(@NotNull Project project, boolean withRemote) {
    this(project, withRemote, false);
  }

  public NodeJsInterpreterField(@NotNull Project project, boolean withRemote, boolean withDownload) {
    super(new KeyEventAwareComboBox(), null);
    addActionListener((e) -> showInterpretersDialog());
    myProject = project;

    myWithRemote = withRemote;
    myWithDownload = withDownload;
    // The child passed to super is the KeyEventAwareComboBox created above, so this cast holds.
    myComboBox = (KeyEventAwareComboBox)getChildComponent();
    myModel = new NodeJsInterpreterComboBoxModel();
    myComboBox.setModel(myModel);
    myComboBox.setRenderer(new DelegatingListCellRenderer());
    // Pins the combo width to 0 instead of sizing it by item text; setPreferredWidthToFitText only
    // changes this around its measurement.
    myComboBox.setMinimumAndPreferredWidth(0);
    myModel.addElement(NO_INTERPRETER_REF);
    myModel.setSelectedItem(NO_INTERPRETER_REF);

    // The real interpreter list is filled in only when the drop-down first opens.
    requestDropDownListUpdate();

    myComboBox.addItemListener(e -> {
      // The DESELECTED event for the previous item is ignored, so each change is handled once.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        handleSelectedItemChange();
      }
    });
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  private void handleSelectedItemChange() {
    NodeJsInterpreterRef selectedItem = getInterpreterRef();
    if (selectedItem == ADD_INTERPRETER) {
      // the "Add..." entry is not a real selection: restore the previous one and offer the add popup
      myComboBox.setSelectedItem(myLastSelectedItem);
      // Walking through the list with the keyboard may pass over "Add..."; only a non-key
      // selection opens the popup.
      if (!myComboBox.myKeyEventProcessing) {
        // Deferred so the popup appears after the current combo event has finished.
        ApplicationManager.getApplication().invokeLater(this::showPopup, ModalityState.current());
      }
    }
    else if (myLastSelectedItem != selectedItem) {
      myLastSelectedItem = selectedItem;
      // The resolved interpreter may be null (getInterpreter returns the same call as @Nullable),
      // and listeners receive it as is.
      NodeJsInterpreter interpreter = selectedItem.resolve(myProject);
      for (NodeJsInterpreterChangeListener listener : myChangeListeners) {
        listener.interpreterChanged(interpreter);
      }
    }
  }

  private void showPopup() {
    // The callback adds the new interpreter to its type's list unless an equal one is already
    // there, selects it, and schedules a rebuild so it shows up in the drop-down.
    JBPopup popup = NodeJsInterpretersDialog.createAddPopup(myProject, myWithRemote, DataManager.getInstance().getDataContext(myComboBox), interpreter -> {
      @SuppressWarnings("unchecked")
      NodeJsInterpreterType<NodeJsInterpreter> type = (NodeJsInterpreterType<NodeJsInterpreter>)interpreter.getType();
      List<NodeJsInterpreter> interpreters = new ArrayList<>(type.getInterpreters());
      if (!interpreters.contains(interpreter)) {
        interpreters.add(interpreter);
        type.setInterpreters(interpreters);
      }
      setInterpreterRef(interpreter.toRef());
      requestDropDownListUpdate();
    });
    popup.showUnderneathOf(myComboBox);
  }

  /**
   * Hook for subclasses; when true, setInterpreterRef rejects project refs, and updateDropDownList
   * passes false to getAllAvailableAsRefs.
   */
  public boolean isDefaultProjectInterpreterField() {
    return false;
  }

  public void addChangeListener(@NotNull NodeJsInterpreterChangeListener listener) {
    myChangeListeners.add(listener);
  }

  private void showInterpretersDialog() {
    NodeJsInterpretersDialog dialog = new NodeJsInterpretersDialog(myProject, isDefaultProjectInterpreterField(), myWithRemote, myWithDownload);
    // A null result skips everything; a non-null Ref holding null keeps the selection but still
    // repaints and schedules a rebuild.
    Ref<NodeJsInterpreterRef> value = dialog.showAndGetSelected((NodeJsInterpreterRef)myModel.getSelectedItem());
    if (value != null) {
      if (value.get() != null) {
        setInterpreterRef(value.get());
      }
      // The -1, -1 range in the fired contents-changed event makes the combo re-render its
      // selected value.
      myModel.repaintSelectedElementIfMatches(getInterpreterRef());
      requestDropDownListUpdate();
    }
  }

  // The item list is rebuilt lazily, the next time the drop-down becomes visible.
  private void requestDropDownListUpdate() {
    if (!myDropDownListUpdateRequested) {
      myDropDownListUpdateRequested = true;
      myComboBox.addPopupMenuListener(new PopupMenuListenerAdapter() {
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
          // The listener removes itself, so each request rebuilds the list once.
          myComboBox.removePopupMenuListener(this);
          updateDropDownList();
          // The flag clears only after the rebuild, so requests made during the rebuild are
          // dropped.
          myDropDownListUpdateRequested = false;
        }
      });
    }
  }

  private void updateDropDownList() {
    NodeJsInterpreterRefList refList = NodeJsInterpreterRefList.create(myWithRemote, myWithDownload);
    NodeJsInterpreterRef selectedInterpreterRef = getInterpreterRef();
    // Keeps the current selection in the list even if it is no longer registered, so it survives
    // the rebuild.
    refList.addIfMissing(selectedInterpreterRef);
    List<NodeJsInterpreterRef> refs = refList.getAllAvailableAsRefs(!isDefaultProjectInterpreterField());

    // With item events suppressed, replacing the items and appending "Add..." cannot reach
    // handleSelectedItemChange.
    myComboBox.doWithItemStateChangedEventsDisabled(() -> {
      SwingHelper.updateItems(myComboBox, refs, null);
      myComboBox.addItem(ADD_INTERPRETER);
    });
    // If the rebuild lost the selection (compared with equals), it is restored and the handler is
    // called directly, because the events were suppressed.
    if (!Objects.equals(myComboBox.getSelectedItem(), selectedInterpreterRef)) {
      LOG.warn("Actual selected item:" + myComboBox.getSelectedItem() + ", expected: " + selectedInterpreterRef);
      myComboBox.setSelectedItem(selectedInterpreterRef);
      handleSelectedItemChange();
    }
  }

  @Deprecated
  public void setInterpreter(@Nullable NodeJsInterpreter interpreter) {
    setInterpreterRef(NodeJsInterpreterRef.create(interpreter));
  }

  public void setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
    // A project-default field cannot point at the project ref itself, so this throws before
    // touching the model.
    if (isDefaultProjectInterpreterField() && interpreterRef.isProjectRef()) {
      throw new IllegalStateException("Project default interpreter field cannot be set to '" + interpreterRef + "' value");
    }
    // Changing the model selection makes the combo fire item events, which run
    // handleSelectedItemChange and notify listeners.
    myModel.setSelectedItem(interpreterRef);
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    NodeJsInterpreterRef interpreterRef = (NodeJsInterpreterRef)myComboBox.getSelectedItem();
    // Callers always get a non-null ref; a missing selection is logged and mapped to the empty
    // ref.
    if (interpreterRef == null) {
      LOG.warn("No interpreter ref");
      interpreterRef = NO_INTERPRETER_REF;
    }
    return interpreterRef;
  }

  @Nullable
  public NodeJsInterpreter getInterpreter() {
    return getInterpreterRef().resolve(myProject);
  }

  public void setPreferredWidthToFitText() {
    // Does nothing unless the selection is a ref, such as when nothing is selected.
    Object item = myComboBox.getSelectedItem();
    if (item instanceof NodeJsInterpreterRef) {

      // The width override and the prototype are changed only around the measurement and restored
      // to 0 and the old prototype afterwards.
      myComboBox.setMinimumAndPreferredWidth(-1);

      Object prevPrototype = myComboBox.getPrototypeDisplayValue();
      myComboBox.setPrototypeDisplayValue((NodeJsInterpreterRef)item);

      Dimension size = getPreferredSize();

      // Fixes the measured size on the whole field, browse button included, so it stays after the
      // override is restored.
      setPreferredSize(size);

      myComboBox.setMinimumAndPreferredWidth(0);
      myComboBox.setPrototypeDisplayValue((NodeJsInterpreterRef)prevPrototype);
    }
  }

  private class DelegatingListCellRenderer implements ListCellRenderer<NodeJsInterpreterRef> {
    private final AddInterpreterRenderer myAddInterpreterRenderer = new AddInterpreterRenderer();
    private final NodeJsInterpreterRenderer myInterpreterRenderer = new NodeJsInterpreterRenderer(myProject, true);

    @Override
    public Component getListCellRendererComponent(JList<? extends NodeJsInterpreterRef> list,
                                                  NodeJsInterpreterRef value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      // Identity check sends the "Add..." sentinel to its own renderer and every other ref to the
      // interpreter renderer.
      ListCellRenderer<NodeJsInterpreterRef> renderer = value == ADD_INTERPRETER ? myAddInterpreterRenderer : myInterpreterRenderer;
      // isEnabled here is the outer field's, so a disabled field also disables the drop-down list.
      list.setEnabled(isEnabled());
      return renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  }

  private static class AddInterpreterRenderer extends ColoredListCellRenderer<NodeJsInterpreterRef> {
    AddInterpreterRenderer() {
      setIpad(JBUI.insets(0, 2, 0, 0));
      NodeJsInterpreterRenderer.adjustBorderHeight(this);
    }

    @Override
    protected void customizeCellRenderer(@NotNull JList<? extends NodeJsInterpreterRef> list,
                                         NodeJsInterpreterRef value,
                                         int index,
                                         boolean selected,
                                         boolean hasFocus) {
      if (value == ADD_INTERPRETER) {
        append(" Add...", new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, JBColor.darkGray));
      }
      else {
        // Shown in red if this renderer ever receives anything but the sentinel.
        append("Unexpected value " + value, new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, JBColor.RED));
      }
    }
  }

  /**
   * Records whether a key event is being processed, and can suppress selection-change
   * notifications while items are replaced.
   */
  private static class KeyEventAwareComboBox extends ComboBox<NodeJsInterpreterRef> {
    private boolean myKeyEventProcessing = false;
    private boolean myItemStateChangedEventsAllowed = true;

    @Override
    public void processKeyEvent(KeyEvent e) {
      myKeyEventProcessing = true;
      super.processKeyEvent(e);
      myKeyEventProcessing = false;
    }

    @Override
    protected void selectedItemChanged() {
      // JComboBox fires its item events from selectedItemChanged, so skipping the super call
      // suppresses them.
      if (myItemStateChangedEventsAllowed) {
        super.selectedItemChanged();
      }
    }

    public void doWithItemStateChangedEventsDisabled(@NotNull Runnable runnable) {
      myItemStateChangedEventsAllowed = false;
      try {
        runnable.run();
      }
      finally {
        myItemStateChangedEventsAllowed = true;
      }
    }
  }

  static class NodeJsInterpreterComboBoxModel extends DefaultComboBoxModel<NodeJsInterpreterRef> {
    void repaintSelectedElementIfMatches(@NotNull NodeJsInterpreterRef expectedSelectedElement) {
      // Identity match only; the -1, -1 range repaints the selected value rather than a list row.
      if (getSelectedItem() == expectedSelectedElement) {
        this.fireContentsChanged(this, -1, -1);
      }
    }
  }

}
