/*
 * Lets the user pick a Node.js package for the interpreter chosen in another field. The combo box
 * editor holds the current reference, whether typed or browsed, and the drop-down list is rebuilt
 * from the descriptor each time it opens. Selection, typing and interpreter changes all go through
 * fireSelectionChanged. It tells reference listeners and then package listeners, but only when the
 * reference differs from the one last sent. Packages are resolved against the interpreter at the
 * moment they are asked for, so an interpreter change can change the resolved package while the
 * reference stays the same.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * An editable combo box of the packages of a {@link NodePackageDescriptor} found for the interpreter of the given
 * interpreter field, with a browse button to choose a package directory. The text typed in is a package path, or
 * a package reference name.
 */
public class NodePackageField extends ComponentWithBrowseButton<ComboBox<NodePackageRef>> {
  private final NodeJsInterpreterField myInterpreterField;
  private final NodePackageDescriptor myDescriptor;
  private final Supplier<? extends VirtualFile> myContextFileSupplier;
  private final NodePackageRefResolver myResolver;
  private final ComboBox<NodePackageRef> myComboBox;
  private final DefaultComboBoxModel<NodePackageRef> myModel;
  private final NodePackageEditor myEditor;
  /**
   * Listeners that receive the resolved package; the package is resolved only when this list is
   * not empty.
   */
  private final List<Consumer<? super NodePackage>> mySelectionListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  private final List<Consumer<? super NodePackageRef>> myRefSelectionListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  /**
   * The reference last sent to listeners, null until the first notification; it suppresses repeat
   * events when the editor text and the selection report the same reference.
   */
  private NodePackageRef myLastNotifiedRef;

  public NodePackageField(@NotNull NodeJsInterpreterField interpreterField, @NotNull String packageName) {
    this(interpreterField, packageName, null);
  }

  public NodePackageField(@NotNull NodeJsInterpreterField interpreterField,
                          @NotNull String packageName,
                          @Nullable Supplier<? extends VirtualFile> contextFileSupplier) {
    this(interpreterField, new NodePackageDescriptor(packageName), contextFileSupplier);
  }

  public NodePackageField(@NotNull NodeJsInterpreterField interpreterField,
                          @NotNull NodePackageDescriptor descriptor,
                          @Nullable Supplier<? extends VirtualFile> contextFileSupplier) {
    this(interpreterField, descriptor, contextFileSupplier, null);
  }

  public NodePackageField(@NotNull NodeJsInterpreterField interpreterField,
                          @NotNull NodePackageDescriptor descriptor,
                          @Nullable Supplier<? extends VirtualFile> contextFileSupplier,
                          @Nullable NodePackageRefResolver resolver) {
    super(new ComboBox<>(), null);
    myInterpreterField = interpreterField;
    myDescriptor = descriptor;
    myContextFileSupplier = contextFileSupplier;
    // The default resolver gets the interpreter through a method reference, so it reads whatever
    // the interpreter field holds at resolve time rather than at construction.
    myResolver = resolver != null
                 ? resolver
                 : new DefaultNodePackageRefResolver(interpreterField.getProject(), descriptor, interpreterField::getInterpreter);
    myComboBox = getChildComponent();
    myModel = new DefaultComboBoxModel<>();
    myComboBox.setModel(myModel);
    myEditor = new NodePackageEditor(myModel, descriptor, myResolver);
    myComboBox.setEditable(true);
    myComboBox.setEditor(myEditor);
    myComboBox.setRenderer(new NodePackageRenderer(myResolver));

    // The title joins the descriptor's package names, so names "eslint" and "tslint" give "Select
    // eslint/tslint Package Directory"; the chosen folder goes to the editor through its text
    // accessor.
    addBrowseFolderListener("Select " + getPackageNamesText() + " Package Directory", null, interpreterField.getProject(),
                            FileChooserDescriptorFactory.createSingleFolderDescriptor(), myEditor.getTextComponentAccessor());

    myComboBox.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // The list is recomputed on every opening, so it reflects the current interpreter and
        // context file rather than those at construction.
        updateDropDownList();
      }
    });
    myComboBox.addItemListener(e -> {
      // Swing sends a DESELECTED event for the old item and a SELECTED one for the new item;
      // reacting only to SELECTED notifies once per change.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        fireSelectionChanged();
      }
    });
    myEditor.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // This fires on every keystroke; the duplicate check in fireSelectionChanged drops events
        // whose text yields an equal reference.
        fireSelectionChanged();
      }
    });
    interpreterField.addChangeListener(interpreter -> {
      myEditor.update();
      // Cleared so the next call notifies even for an unchanged reference, since its resolved
      // package may differ under the new interpreter.
      myLastNotifiedRef = null;
      fireSelectionChanged();
    });
  }

  @NotNull
  private String getPackageNamesText() {
    return String.join("/", myDescriptor.getPackageNames());
  }

  @NotNull
  private Project getProject() {
    return myInterpreterField.getProject();
  }

  @Nullable
  private VirtualFile getContextFile() {
    return myContextFileSupplier != null ? myContextFileSupplier.get() : null;
  }

  private void updateDropDownList() {
    // Read before the model is cleared, because clearing a DefaultComboBoxModel drops its
    // selection.
    NodePackageRef selectedRef = getSelectedRef();
    NodeJsInterpreter interpreter = myInterpreterField.getInterpreter();
    List<NodePackageRef> refs = myDescriptor.listPackageRefs(getProject(), interpreter, getContextFile());
    myModel.removeAllElements();
    for (NodePackageRef ref : refs) {
      myModel.addElement(ref);
    }
    // A typed or earlier selected reference that the descriptor does not list is kept at the top,
    // so reopening the list does not lose it; an empty-path package is left out so no blank row
    // appears.
    if (myModel.getIndexOf(selectedRef) < 0 && !isEmpty(selectedRef)) {
      myModel.insertElementAt(selectedRef, 0);
    }
    myModel.setSelectedItem(selectedRef);
    // Resets the editor to the reference read at the start, so its text matches the restored
    // selection.
    myEditor.setItem(selectedRef);
  }

  /**
   * Only a constant package with an empty path counts as empty; a reference without a constant
   * package never does.
   */
  private static boolean isEmpty(@NotNull NodePackageRef ref) {
    NodePackage constantPackage = ref.getConstantPackage();
    return constantPackage != null && constantPackage.isEmptyPath();
  }

  private void fireSelectionChanged() {
    NodePackageRef ref = getSelectedRef();
    // Skips a reference equal to the last one sent; after myLastNotifiedRef is reset to null, any
    // reference gets through, since getSelectedRef never returns null.
    if (Objects.equals(ref, myLastNotifiedRef)) {
      return;
    }
    myLastNotifiedRef = ref;
    for (Consumer<? super NodePackageRef> listener : myRefSelectionListeners) {
      listener.accept(ref);
    }
    if (!mySelectionListeners.isEmpty()) {
      NodePackage pkg = getSelected();
      for (Consumer<? super NodePackage> listener : mySelectionListeners) {
        listener.accept(pkg);
      }
    }
  }

  @NotNull
  public NodePackageRef getSelectedRef() {
    return myEditor.getItem();
  }

  public void setSelectedRef(@NotNull NodePackageRef ref) {
    // A reference not yet in the list is appended so the combo box can select it; the next
    // drop-down opening rebuilds the list anyway.
    if (myModel.getIndexOf(ref) < 0) {
      myModel.addElement(ref);
    }
    myModel.setSelectedItem(ref);
    myEditor.setItem(ref);
    myEditor.update();
    fireSelectionChanged();
  }

  /**
   * @return the selected package, resolved against the current interpreter, or an empty-path package if it cannot
   * be resolved
   */
  @NotNull
  public NodePackage getSelected() {
    NodePackage pkg = myResolver.resolve(getSelectedRef(), myInterpreterField.getInterpreter());
    // An unresolved reference yields a package with an empty path from the descriptor, so callers
    // never get null.
    return pkg != null ? pkg : myDescriptor.createPackage("");
  }

  public void setSelected(@NotNull NodePackage pkg) {
    setSelectedRef(NodePackageRef.create(pkg));
  }

  public void addSelectionListener(@NotNull Consumer<? super NodePackage> listener) {
    mySelectionListeners.add(listener);
  }

  public void addPackageRefSelectionListener(@NotNull Consumer<? super NodePackageRef> listener) {
    myRefSelectionListeners.add(listener);
  }

  /**
   * @return the component that takes the typed text, to attach validation messages to
   */
  @NotNull
  public JComponent getEditorComponent() {
    return myEditor.getTextField();
  }

  /**
   * Makes the field wide enough to show the whole text of the selected package.
   */
  public void setPreferredWidthToFitText() {
    String text = myEditor.getTextField().getText();
    FontMetrics metrics = myEditor.getTextField().getFontMetrics(myEditor.getTextField().getFont());
    Dimension size = getPreferredSize();
    // Pads the text by the width of four "W" characters and adds the browse button. For example,
    // text of 200 px, a "W" of 10 px and a 30 px button give 270, applied only when wider than the
    // current preferred width, so the field never shrinks.
    int textWidth = metrics.stringWidth(text) + metrics.stringWidth("W") * 4;
    int width = textWidth + getButton().getPreferredSize().width;
    if (width > size.width) {
      setPreferredSize(new Dimension(width, size.height));
    }
  }
}
