/*
 * Builds a settings row with a three-state checkbox that turns Node.js core library coding
 * assistance on or off, plus a "Manage Scopes..." link, and keeps both in step with interpreter
 * version notifications. handleVersionUpdated is the one place that stores the last interpreter
 * and version and recomputes enablement and checkbox state from library data. The toggle,
 * scope-dialog and version-notification paths all end in it. Checking the box fetches the
 * interpreter version asynchronously and enables assistance on the UI thread. Unchecking disables
 * the configurator at once. Both controls start disabled until an update with a non-null
 * interpreter and version arrives.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryConfigurator;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.javascript.nodejs.settings.coreModules.NewSetupNodeCoreSourcesDialog;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.PlatformUtils;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.ThreeStateCheckBox;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ui.ScriptingContextsConfigurable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreSourcesView implements NodeVersionListener {
  private final Project myProject;
  @Nullable
  private final VirtualFile myRequestor;
  private final ThreeStateCheckBox myCheckBox;
  private final JPanel myPanel;
  private final LinkLabel<Void> myLinkLabel;
  private NodeJsInterpreter myLastInterpreter;
  private SemVer myLastVersion;

  public NodeCoreSourcesView(@NotNull Project project, @Nullable VirtualFile requestor) {
    myProject = project;
    myRequestor = requestor;
    myCheckBox = new ThreeStateCheckBox("Coding \u001Bassistance for Node.js");
    myCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Both SELECTED and DONT_CARE after a click count as turning assistance on.
        selectionChanged(!ThreeStateCheckBox.State.NOT_SELECTED.equals(myCheckBox.getState()));
      }
    });
    myLinkLabel = new LinkLabel<Void>("Manage Scopes...", null, new LinkListener<Void>() {
      @Override
      public void linkSelected(LinkLabel source, Void linkData) {
        showUsageScopeDialog();
      }
    });
    myPanel = SwingHelper.newHorizontalPanel(0.5f, myCheckBox, Box.createHorizontalStrut(JBUIScale.scale(10)), myLinkLabel);
    myCheckBox.setEnabled(false);
    myLinkLabel.setEnabled(false);
  }

  private void selectionChanged(boolean selected) {
    // Forces a plain on/off value for now; the three-state value is recomputed from library data
    // by the later handleVersionUpdated call.
    myCheckBox.setSelected(selected);
    if (selected) {
      // The modality is captured before the async fetch so the queued UI work can still run while
      // the current dialog is open.
      ModalityState modalityState = ModalityState.current();
      // The checkbox is enabled only after handleVersionUpdated has stored a non-null interpreter,
      // so a click implies this field is set.
      NodeJsInterpreter interpreter = Objects.requireNonNull(myLastInterpreter);
      interpreter.provideCachedVersionOrFetch(version -> {
        // The version callback may arrive off the UI thread; invokeLater moves the work to it and
        // drops the work once the project is disposed.
        ApplicationManager.getApplication().invokeLater(
          () -> {
            if (version != null) {
              // The completion callback reads the fields when it runs, not when it was created, so
              // it refreshes with whatever version update came last.
              enableCodeAssistance(myProject, interpreter, version, myRequestor, () -> handleVersionUpdated(myLastInterpreter, myLastVersion));
            } else {
              // Without a version, nothing is configured and the checkbox falls back to the state
              // the library data gives.
              handleVersionUpdated(myLastInterpreter, myLastVersion);
            }
          },
          modalityState,
          myProject.getDisposed()
        );
      });
    }
    else {
      NodeCoreLibraryConfigurator configurator = NodeCoreLibraryConfigurator.getInstance(myProject);
      configurator.disable();
      handleVersionUpdated(myLastInterpreter, myLastVersion);
    }
  }

  @NotNull
  public JComponent getComponent() {
    return myPanel;
  }

  @Override
  public void versionUpdateStarted() {}

  @Override
  public void versionUpdated(@Nullable NodeJsInterpreter interpreter, @Nullable SemVer version) {
    handleVersionUpdated(interpreter, version);
  }

  private void handleVersionUpdated(@Nullable NodeJsInterpreter interpreter, @Nullable SemVer version) {
    // A disposed project must not reach the library services that getState queries.
    if (myProject.isDisposed()) return;
    myLastInterpreter = interpreter;
    myLastVersion = version;
    if (interpreter == null || version == null) {
      myCheckBox.setEnabled(false);
      myLinkLabel.setEnabled(false);
    }
    else {
      myCheckBox.setEnabled(true);
      // The shown state comes from the library configuration, not from the user's last click.
      ThreeStateCheckBox.State state = getState();
      myCheckBox.setState(state);
      // The scope link is usable in both SELECTED and DONT_CARE, and only in those states.
      myLinkLabel.setEnabled(state != ThreeStateCheckBox.State.NOT_SELECTED);
    }
  }

  @NotNull
  private ThreeStateCheckBox.State getState() {
    // Library and root data are read inside a read action. A missing library or no roots gives
    // NOT_SELECTED. Any null root gives SELECTED, even alongside other roots. Only concrete roots,
    // for example a single directory, give DONT_CARE, shown as partial.
    return ReadAction.compute(() -> {
      JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
      ScriptingLibraryModel coreLibrary = libraryManager.getLibraryByName("Node.js Core");
      if (coreLibrary == null) {
        return ThreeStateCheckBox.State.NOT_SELECTED;
      }

      List<VirtualFile> roots = NodeCoreLibraryManager.getInstance(myProject).getAssociatedRoots();
      if (roots.contains(null)) {
        return ThreeStateCheckBox.State.SELECTED;
      }

      if (roots.isEmpty()) {
        return ThreeStateCheckBox.State.NOT_SELECTED;
      }

      return ThreeStateCheckBox.State.DONT_CARE;
    });
  }

  /**
   * Shared entry for turning on core-library assistance. On IntelliJ IDEA it opens a setup dialog;
   * elsewhere it configures and associates the library directly. onDone is handed on in both
   * cases.
   */
  public static void enableCodeAssistance(@NotNull Project project,
                                          @NotNull NodeJsInterpreter interpreter,
                                          @NotNull SemVer version,
                                          @Nullable VirtualFile requestor,
                                          @Nullable Runnable onDone)
  {
    if (PlatformUtils.isIntelliJ()) {
      DialogWrapper dialog = new NewSetupNodeCoreSourcesDialog(project, interpreter, version, requestor, onDone);
      dialog.show();
    }
    else {
      NodeCoreLibraryConfigurator configurator = NodeCoreLibraryConfigurator.getInstance(project);
      configurator.configureAndAssociateWithProject(interpreter, version, onDone);
    }
  }

  private void showUsageScopeDialog() {
    JSLibraryMappings mappings = JSLibraryMappings.getInstance(myProject);
    // editConfigurable reports whether the user confirmed the dialog; on cancel nothing is
    // committed or refreshed.
    boolean ok = ShowSettingsUtil.getInstance().editConfigurable(myProject, new ScriptingContextsConfigurable(myProject, mappings));
    if (ok) {
      // Committing library changes modifies the model, so it runs in a write action before the
      // state is recomputed.
      ApplicationManager.getApplication().runWriteAction(() -> {
        JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
        libraryManager.commitChanges();
      });
      handleVersionUpdated(myLastInterpreter, myLastVersion);
    }
  }
}
