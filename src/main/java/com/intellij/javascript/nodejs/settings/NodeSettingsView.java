/*
 * Builds a form with a Node interpreter field, a core-sources view and a package-manager field,
 * and adds a packages view when the project is not the default one. The interpreter and
 * package-manager selections can be read and set from outside. When the interpreter field changes,
 * the Node version is passed to every registered NodeVersionListener. If the interpreter has a
 * cached version, this happens at once. Otherwise it waits until the panel is first shown, sends
 * versionUpdateStarted, starts an asynchronous fetch, and delivers the result later on the UI
 * thread. In one-click mode, setting a value also widens its field to fit the text.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.update.UiNotifyConnector;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsView {
  private final boolean myOneClickConfiguration;
  private final NodeJsInterpreterField myNodeInterpreterField;
  private final NodePackageField myPmPackageField;
  private final JComponent myComponent;
  /**
   * A copy-on-write list lets each fire loop iterate over a snapshot, so it needs no locking while
   * listeners are added.
   */
  private final List<NodeVersionListener> myVersionListeners = ContainerUtil.createLockFreeCopyOnWriteList();

  public NodeSettingsView(@NotNull Project project, @Nullable VirtualFile requestor, boolean oneClickConfiguration) {
    myOneClickConfiguration = oneClickConfiguration;

    myNodeInterpreterField = new NodeJsInterpreterField(project, false) {
      @Override
      public boolean isDefaultProjectInterpreterField() {
        return true;
      }
    };
    // The package-manager field is built from the interpreter field, so that field must be created
    // first.
    myPmPackageField = NpmUtil.createPackageManagerPackageField(myNodeInterpreterField, true);

    FormBuilder formBuilder = FormBuilder.createFormBuilder().setAlignLabelOnRight(false);
    formBuilder.addLabeledComponent("Node interpreter:", myNodeInterpreterField);
    NodeCoreSourcesView coreSourcesView = new NodeCoreSourcesView(project, requestor);
    formBuilder.addComponent(coreSourcesView.getComponent(), 4);
    formBuilder.addLabeledComponent("Package &manager:", myPmPackageField, 8);

    // Listeners are notified in the order they are added, so the core-sources view hears before
    // the packages view.
    myVersionListeners.add(coreSourcesView);

    JComponent componentAtBottomPlace;
    if (!project.isDefault()) {
      NodePackagesView nodePackagesView = new NodePackagesView(project, oneClickConfiguration);
      myVersionListeners.add(nodePackagesView);
      componentAtBottomPlace = nodePackagesView.getComponent();
    }
    else {
      // The default project gets an empty panel, which keeps the bottom fill slot in the layout
      // but registers no extra listener.
      componentAtBottomPlace = new JPanel();
    }
    formBuilder.addComponentFillVertically(componentAtBottomPlace, 4);
    myComponent = formBuilder.getPanel();

    // This is registered last because the handler uses myComponent. Only later changes are
    // reported, not the value in the field at construction.
    listenForNodeInterpreterPathUpdate();
  }

  private void listenForNodeInterpreterPathUpdate() {
    myNodeInterpreterField.addChangeListener(this::handleNodeInterpreterChange);
  }

  private void handleNodeInterpreterChange(@Nullable NodeJsInterpreter newInterpreter) {
    // Clearing the interpreter tells every listener right away, passing null for both the
    // interpreter and the version.
    if (newInterpreter == null) {
      fireVersionUpdated(null, null);
      return;
    }
    Ref<SemVer> versionRef = newInterpreter.getCachedVersion();
    if (versionRef != null) {
      // A non-null Ref means the version is already known. Its content, which may be null, is
      // passed on unchanged without a fetch.
      fireVersionUpdated(newInterpreter, versionRef.get());
    }
    else {
      // The fetch is deferred until the panel is first displayed, so a panel that is never shown
      // never starts one.
      UiNotifyConnector.doWhenFirstShown(myComponent, () -> {
        fireUpdateStarted();
        // The modality is taken from the panel so that the callback can still run while the
        // settings dialog is modal.
        ModalityState modalityState = ModalityState.stateForComponent(myComponent);
        newInterpreter.fetchVersion(version -> {
          ApplicationManager.getApplication().invokeLater(
            () -> {
              // A result that arrives after the panel is hidden is dropped. The project's disposed
              // condition also cancels the callback once the project is gone.
              if (myComponent.isShowing()) {
                fireVersionUpdated(newInterpreter, version);
              }
            },
            modalityState,
            myNodeInterpreterField.getProject().getDisposed());
        });
      });
    }
  }

  private void fireUpdateStarted() {
    for (NodeVersionListener listener : myVersionListeners) {
      listener.versionUpdateStarted();
    }
  }

  private void fireVersionUpdated(@Nullable NodeJsInterpreter interpreter, @Nullable SemVer version) {
    for (NodeVersionListener listener : myVersionListeners) {
      listener.versionUpdated(interpreter, version);
    }
  }

  public void setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
    myNodeInterpreterField.setInterpreterRef(interpreterRef);
    if (myOneClickConfiguration) {
      // In one-click mode the field is resized to fit its new text.
      myNodeInterpreterField.setPreferredWidthToFitText();
    }
  }

  public void setPackageManagerPackageRef(@NotNull NodePackageRef packageRef) {
    myPmPackageField.setSelectedRef(packageRef);
    if (myOneClickConfiguration) {
      myPmPackageField.setPreferredWidthToFitText();
    }
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    // This returns the field's current selection, which may differ from the stored value until
    // apply runs.
    return myNodeInterpreterField.getInterpreterRef();
  }

  @NotNull
  public NodePackageRef getPackageManagerPackageRef() {
    return myPmPackageField.getSelectedRef();
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }
}
