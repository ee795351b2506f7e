/*
 * Shows a dialog for choosing a WSL distribution and the path of a Node.js interpreter inside it,
 * and returns the pair as a WslNodeInterpreter. Changing the distribution runs a generated `which
 * node` script on a pooled thread and fills the path field, unless the user has already edited it.
 * Opening the path dropdown runs a bundled script that lists installations, and the result is
 * cached per distribution. Both scripts are written once to temp files, which are then shared
 * through static volatile fields. Background results come back through invokeLater and are dropped
 * if the selection changed or the dialog is gone.
 */
package com.intellij.javascript.nodejs.interpreter.wsl;

import com.google.common.util.concurrent.SettableFuture;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.FixedComboBoxEditor;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.LineSeparator;
import com.intellij.util.ObjectUtils;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.StatusText;
import com.intellij.util.ui.SwingHelper;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddWslNodeInterpreterDialog extends DialogWrapper {

  private static final Logger LOG = Logger.getInstance(AddWslNodeInterpreterDialog.class);
  /**
   * Temp copy of the `which node` script, shared by all dialog instances; it stays null after a
   * failed write, so a later call tries again.
   */
  private static volatile @Nullable File ourWhichNodeShellScriptFile;
  /**
   * Temp copy of the bundled installation-listing script; like the field above, it is set only
   * once a write succeeds.
   */
  private static volatile @Nullable File ourListNodesShellScriptFile;

  private final CollectionComboBoxModel<WslDistId> myDistComboBoxModel;
  private final ComboBox<WslDistId> myDistComboBox;
  @SuppressWarnings("unchecked")
  private final TextFieldWithHistory myNodePathComponent;
  private final JPanel myPanel;
  /**
   * Sorted interpreter paths per distribution, written only on the UI thread; an empty list is
   * cached too, so a failed listing is not rerun while this dialog lives.
   */
  private final Map<WslDistId, List<String>> myCachedInterpreters = new HashMap<>();
  /**
   * Per-distribution path memory: a key means `which node` must not run again for it; an empty Ref
   * marks detection in progress, and a filled Ref holds the text the field had when that
   * distribution was deselected.
   */
  private final Map<WslDistId, Ref<String>> myLatestWslNodePath = new HashMap<>();
  private final WslNodeInterpreterManager.Distributions myAvailableDistributions;
  /**
   * Stays false until OK is pressed, so an empty path is not flagged while the user is still
   * choosing; a distribution change turns it off again.
   */
  private boolean myValidateNodePath = false;
  /**
   * Last path filled in by detection; a field equal to this value counts as untouched by the user
   * and may be replaced.
   */
  private String myAutoDetectedNodePath = "";

  protected AddWslNodeInterpreterDialog(@NotNull Project project,
                                        @Nullable WslNodeInterpreter existingInterpreter) {
    super(project, false);
    setTitle((existingInterpreter != null ? "Edit" : "Add") + " WSL Node Interpreter");

    // One snapshot of distributions taken at construction; every lookup by id, including rendering
    // and validation, goes through it.
    myAvailableDistributions = WslNodeInterpreterManager.getInstance().updateAvailableDistributionsAndGet();
    List<WslDistId> wslDistIds = ContainerUtil.map(myAvailableDistributions.getDistributions(),
                                                   distribution -> new WslDistId(distribution.getId()));

    myDistComboBoxModel = new CollectionComboBoxModel<>(new ArrayList<>(wslDistIds));
    myDistComboBox = new ComboBox<>();
    myDistComboBox.setModel(myDistComboBoxModel);
    myDistComboBox.setRenderer(new WslDistributionRenderer());
    //noinspection unchecked
    myNodePathComponent = new TextFieldWithHistory();
    myNodePathComponent.setEditor(new FixedComboBoxEditor());
    myNodePathComponent.setHistorySize(-1);

    // JComboBox fires DESELECTED for the old item before SELECTED for the new one, so the old
    // distribution's text is saved before the field is updated. For example, typing /opt/node on A
    // and switching to B stores "/opt/node" for A and keeps the field, because it is user-edited.
    myDistComboBox.addItemListener(e -> {
      myValidateNodePath = false;
      if (e.getStateChange() == ItemEvent.SELECTED) {
        updateNodePathOnDistributionChanged(ObjectUtils.tryCast(e.getItem(), WslDistId.class));
      }
      else if (e.getStateChange() == ItemEvent.DESELECTED) {
        WslDistId prevDist = ObjectUtils.tryCast(e.getItem(), WslDistId.class);
        if (prevDist != null) {
          myLatestWslNodePath.put(prevDist, Ref.create(myNodePathComponent.getText()));
        }
      }
    });

    // When editing, selecting the stored distribution may fire the listener and start detection
    // while the field is still empty; the stored path set next makes the field non-empty, so the
    // late detection result is not applied.
    if (existingInterpreter == null) {
      updateNodePathOnDistributionChanged(myDistComboBoxModel.getSelected());
    }
    else {
      myDistComboBoxModel.setSelectedItem(new WslDistId(existingInterpreter.getWslDistributionId()));
      setNodePath(existingInterpreter.getWslInterpreterPath());
    }

    loadAvailableInterpretersOnExpansion(myNodePathComponent);

    // Stretches every row component horizontally instead of the builder's default fill.
    FormBuilder formBuilder = new FormBuilder() {
      @Override
      protected int getFill(JComponent component) {
        return GridBagConstraints.HORIZONTAL;
      }
    };

    myPanel = formBuilder
      .setAlignLabelOnRight(false)
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .addLabeledComponent("Linux &Distribution:", myDistComboBox)
      .addLabeledComponent("WSL &Node Interpreter:", myNodePathComponent)
      .addComponentFillVertically(new JPanel(), 0)
      .getPanel();

    configurePreferredWidth();
    // Must come after myPanel is built, because init asks createCenterPanel for it.
    init();
  }

  /**
   * Tries to guess the path to node executable by running {@code which node} and updates the field accordingly.
   * Does nothing if the user has already modified the path
   */
  private void updateNodePathOnDistributionChanged(@Nullable WslDistId selected) {
    String text = StringUtil.notNullize(myNodePathComponent.getText());
    // A field holding "/usr/bin/node" that equals the detected value continues; a field holding
    // "/opt/node" that differs from it returns and keeps the user's text.
    if (!text.isEmpty() && !text.equals(myAutoDetectedNodePath)) {
      return;
    }
    setNodePath("");

    StatusText emptyText = getNodePathEmptyText();
    if (emptyText != null) {
      emptyText.clear();
    }
    if (selected == null) {
      return;
    }

    // A filled Ref restores the saved text; an empty Ref means detection is already running for
    // this distribution, so a second run is not started.
    Ref<String> lastPathRef = myLatestWslNodePath.get(selected);
    if (lastPathRef != null) {
      if (!lastPathRef.isNull()) {
        setNodePath(lastPathRef.get());
      }
      return;
    }

    WSLDistribution distribution = myAvailableDistributions.findById(selected.myId);
    // Without an empty-text area there is nowhere to show progress, so detection is skipped.
    if (emptyText == null || distribution == null) {
      return;
    }
    emptyText.setText("Running `which node`...");
    // Placeholder recorded before the task starts; a later DESELECTED replaces it with a filled
    // Ref, which the callback below checks.
    myLatestWslNodePath.put(selected, Ref.create());
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      String whichNodeResult = runWhichNode(distribution);
      ApplicationManager.getApplication().invokeLater(() -> {
        // The key is put before the task is launched and never removed, so the lookup cannot miss.
        Ref<String> last = Objects.requireNonNull(myLatestWslNodePath.get(selected)); // containsKey invariant
        // A filled Ref means the user switched away and back, and the saved text has been
        // restored, so the detection result is discarded.
        if (last.get() != null) return; // already updated from cache

        if (!myNodePathComponent.isShowing() || !selected.equals(myDistComboBoxModel.getSelected())) return; // already changed

        emptyText.clear();
        // Applies the result only if the user has not typed anything while detection ran.
        if (whichNodeResult != null && StringUtil.isEmpty(myNodePathComponent.getText())) {
          setNodePath(whichNodeResult);
          // Remembered so that a later distribution change may replace this value.
          myAutoDetectedNodePath = whichNodeResult;
        }
      }, ModalityState.any());
    });
  }

  private void setNodePath(@NotNull String wslNodePath) {
    myNodePathComponent.setSelectedItem(wslNodePath);
  }

  private @Nullable StatusText getNodePathEmptyText() {
    // tryCast yields null for other editors, and `null instanceof` is false, so the result is null
    // whenever the editor is not a JBTextField.
    return ObjectUtils.tryCast(myNodePathComponent.getTextEditor(), JBTextField.class) instanceof JBTextField
           ? ((JBTextField)myNodePathComponent.getTextEditor()).getEmptyText()
           : null;
  }

  /**
   * The list is computed lazily the first time the popup opens for each distribution, and cached
   * results are reused on later openings.
   */
  public void loadAvailableInterpretersOnExpansion(@NotNull TextFieldWithHistory textFieldWithHistory) {
    textFieldWithHistory.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        WslDistId selected = myDistComboBoxModel.getSelected();
        if (selected == null) {
          setAvailableNodePaths(Collections.emptyList());
          return;
        }
        List<String> paths = myCachedInterpreters.get(selected);
        if (paths != null) {
          setAvailableNodePaths(paths);
          return;
        }

        WSLDistribution distribution = myAvailableDistributions.findById(selected.myId);
        // For an unknown id the popup keeps whatever list it already had.
        if (distribution == null) return;

        // Clears the previous distribution's entries while the new list loads.
        setAvailableNodePaths(Collections.emptyList());

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          List<String> history = getAvailableInterpreters(distribution);
          ApplicationManager.getApplication().invokeLater(() -> {
            // Cached even if the selection has moved on, so returning to this distribution needs
            // no rerun.
            myCachedInterpreters.put(selected, history);
            if (selected.equals(myDistComboBoxModel.getSelected()) && textFieldWithHistory.isShowing()) {
              setAvailableNodePaths(history);
              if (textFieldWithHistory.isPopupVisible()) {
                // Reopen the already visible popup so that it shows the new items
                textFieldWithHistory.setPopupVisible(false);
                // Hiding and showing again forces the open popup to resize to the new entries.
                textFieldWithHistory.setPopupVisible(true);
              }
            }
          }, ModalityState.any());
        });
      }
    });
  }

  private void setAvailableNodePaths(@NotNull List<String> availableNodePaths) {
    SwingHelper.setHistory(myNodePathComponent, availableNodePaths, false);
  }

  private static @Nullable String runWhichNode(@NotNull WSLDistribution distribution) {
    try {
      // The shell is interactive, so its startup files may print extra text; the markers isolate
      // the path within stdout.
      String prefix = "node_path_start:";
      String suffix = ":node_path_end";
      File shellScriptFile = getOrCreateWhichNodeShellScriptFile(prefix, suffix);
      if (shellScriptFile == null) return null;
      String wslPath = distribution.getWslPath(shellScriptFile.getAbsolutePath());
      // Runs the user's shell with -i and a 5000 ms timeout, so that interactive startup settings
      // apply when `which node` is resolved.
      ProcessOutput output = distribution.executeOnWsl(5000, "$SHELL", "-i", "-c", wslPath);
      String stdout = output.getStdout();
      int startInd = stdout.indexOf(prefix);
      // The suffix is searched from the prefix position. With stdout
      // "motd\nnode_path_start:/usr/bin/node:node_path_end", the result is "/usr/bin/node"; a
      // missing marker yields null, and a missing node yields "".
      int endInd = stdout.indexOf(suffix, startInd);
      if (startInd < 0 || endInd <= 0) return null;
      return stdout.substring(startInd + prefix.length(), endInd);
    }
    catch (ExecutionException ignored) {
    }
    return null;
  }

  private static @Nullable File getOrCreateWhichNodeShellScriptFile(@NotNull String prefix,
                                                                    @NotNull String suffix) {
    File scriptFile = ourWhichNodeShellScriptFile;
    if (scriptFile != null) return scriptFile;
    // The script echoes the output of `which node` wrapped in the two markers, so runWhichNode can
    // cut it out of surrounding shell output.
    scriptFile = writeFile("which-node.sh", () -> "echo '" + prefix + "'$(which node)'" + suffix + "'");
    ourWhichNodeShellScriptFile = scriptFile;
    return scriptFile;
  }

  private static @NotNull List<String> getAvailableInterpreters(@NotNull WSLDistribution distribution) {
    try {
      String prefix = "node_path:";
      // The set removes duplicate paths, and sorting gives the dropdown a stable order.
      Set<String> lines = new HashSet<>();
      File listNodesFile = getFileListingInstallations();
      if (listNodesFile == null) {
        return Collections.emptyList();
      }
      // Unlike runWhichNode, this runs the script directly with no interactive shell.
      ProcessOutput output = distribution.executeOnWsl(5000, distribution.getWslPath(listNodesFile.getAbsolutePath()));
      for (String line : output.getStdoutLines()) {
        // Only lines carrying the prefix are paths; all other output lines are ignored.
        if (!line.startsWith(prefix)) continue;
        String path = line.substring(prefix.length()).trim();
        if (path.isEmpty()) continue;
        lines.add(path);
      }
      return lines.stream().sorted().collect(Collectors.toList());
    }
    catch (ExecutionException ignored) {
    }
    return Collections.emptyList();
  }

  private static @Nullable File getFileListingInstallations() {
    File result = ourListNodesShellScriptFile;
    if (result != null) return result;
    long startTime = System.nanoTime();

    String name = "find_node_installations.sh";
    // The script is a resource beside this class, so it is read through the VFS and copied to a
    // real file that WSL can execute.
    URL url = AddWslNodeInterpreterDialog.class.getResource(name);
    if (url == null) {
      LOG.error("Installation is possibly broken. Cannot find " + name);
      return null;
    }
    SettableFuture<VirtualFile> future = SettableFuture.create();
    // The VFS lookup runs on the UI thread under a write action while this pooled thread waits up
    // to 5 seconds, so this method must not be called from the UI thread. ModalityState.any lets
    // it run while the modal dialog is open.
    ApplicationManager.getApplication().invokeLater(() -> {
      try {
        future.set(WriteAction.compute(() -> {
          VirtualFileManager fileManager = VirtualFileManager.getInstance();
          return fileManager.refreshAndFindFileByUrl(VfsUtilCore.convertFromUrl(url));
        }));
      }
      catch (Throwable t) {
        future.setException(t);
      }
    }, ModalityState.any());

    VirtualFile file;
    try {
      file = future.get(5, TimeUnit.SECONDS);
    }
    catch (Exception e) {
      LOG.error("Cannot refresh " + url, e);
      return null;
    }
    // On failure the static field stays null, so a later dialog tries again.
    if (file == null || !file.isValid()) {
      LOG.error("Cannot refreshAndFind " + url);
      return null;
    }
    result = writeFile(name, () -> VfsUtilCore.loadText(file));
    ourListNodesShellScriptFile = result;
    if (result != null) {
      LOG.info(result.getAbsolutePath() + " written in " + TimeoutUtil.getDurationMillis(startTime) + " ms");
    }
    return result;
  }

  private static @Nullable File writeFile(@NotNull String name,
                                          @NotNull ThrowableComputable<String, IOException> textComputable) {
    try {
      // For "which-node.sh" this gives the prefix "which-node" and the suffix ".sh" for the temp
      // file name.
      String extension = FileUtilRt.getExtension(name);
      if (!extension.isEmpty()) {
        extension = "." + extension;
      }
      // The true flag asks for the temp file to be deleted when the JVM exits.
      File file = FileUtil.createTempFile(FileUtilRt.getNameWithoutExtension(name), extension, true);
      String text = textComputable.compute();
      // Forces LF line endings, because the file is executed by a Linux shell.
      text = StringUtil.convertLineSeparators(text, LineSeparator.LF.getSeparatorString());
      FileUtil.writeToFile(file, text);
      return file;
    }
    catch (IOException e) {
      LOG.error("Cannot write temp file " + name);
      return null;
    }
  }

  private void configurePreferredWidth() {
    myNodePathComponent.setMinimumAndPreferredWidth(-1);
    // Fixes the path field at 400 pixels, scaled for the display.
    SwingHelper.setPreferredWidth(myNodePathComponent, JBUIScale.scale(400));
  }

  @Override
  protected boolean postponeValidation() {
    // Returning false makes validation results show right away instead of only after the first OK.
    return false;
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return myPanel;
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return null;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    WslDistId distId = myDistComboBoxModel.getSelected();
    // A distribution missing from the snapshot is treated the same as no selection.
    if (distId == null || myAvailableDistributions.findById(distId.myId) == null) {
      return new ValidationInfo("Please select a distribution", myDistComboBox);
    }
    if (myValidateNodePath && myNodePathComponent.getText().isEmpty()) {
      return new ValidationInfo("Please specify WSL path to Node.js interpreter", myNodePathComponent);
    }
    return null;
  }

  @Override
  protected @NotNull Action getOKAction() {
    return new OkAction() {
      @Override
      protected void doAction(ActionEvent e) {
        // Set before super.doAction so the validation run triggered by OK requires a non-empty
        // path.
        myValidateNodePath = true;
        super.doAction(e);
      }
    };
  }

  public @Nullable WslNodeInterpreter showAndGetInterpreter() {
    if (showAndGet()) {
      WslDistId distribution = myDistComboBoxModel.getSelected();
      String path = myNodePathComponent.getText();
      // Returns null on cancel, and also when no distribution is selected or the path is empty.
      if (distribution != null && StringUtil.isNotEmpty(path)) {
        return new WslNodeInterpreter(distribution.myId, path);
      }
    }
    return null;
  }

  /**
   * Combo item and map key whose equality depends only on the id string, so two instances built
   * from the same id match.
   */
  private static class WslDistId {
    private final String myId;

    private WslDistId(@NotNull String id) {
      myId = id;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      WslDistId id = (WslDistId)o;
      return Objects.equals(myId, id.myId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myId);
    }
  }

  private class WslDistributionRenderer extends ColoredListCellRenderer<WslDistId> {

    @Override
    protected void customizeCellRenderer(@NotNull JList<? extends WslDistId> list,
                                         @Nullable WslDistId value,
                                         int index,
                                         boolean selected,
                                         boolean hasFocus) {
      // A null value appears when the model has no distributions.
      if (value == null) {
        append("No available distributions");
      }
      else {
        WSLDistribution distribution = myAvailableDistributions.findById(value.myId);
        if (distribution != null) {
          append(distribution.getPresentableName());
          append("  ");
          append(distribution.getExecutablePath().getFileName().toString(), SimpleTextAttributes.GRAY_ATTRIBUTES);
        }
        else {
          // An id not found in the snapshot, for example one taken from an existing interpreter,
          // is still shown and marked as unavailable.
          append(value.myId + " is unavailable");
        }
      }
    }
  }
}
