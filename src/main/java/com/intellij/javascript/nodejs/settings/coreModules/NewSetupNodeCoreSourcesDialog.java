/*
 * Shows a dialog where the user picks a library scope for a given Node.js interpreter and core
 * version. On OK it hands that scope to the project's core-library configurator, along with the
 * optional completion callback. The constructor builds the whole center panel before calling
 * init(), because init() asks for it through createCenterPanel.
 */
package com.intellij.javascript.nodejs.settings.coreModules;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryConfigurator;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.SwingHelper;
import com.intellij.webcore.libraries.ui.ModuleScopeSelectionView;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewSetupNodeCoreSourcesDialog extends DialogWrapper {

  private final Project myProject;
  private final NodeJsInterpreter myInterpreter;
  private final SemVer myNodeVersion;
  private final JComponent myCenterPanel;
  private final ModuleScopeSelectionView myModuleScopeSelectionView;
  private final Runnable myDone;

  public NewSetupNodeCoreSourcesDialog(@NotNull Project project,
                                       @NotNull NodeJsInterpreter interpreter,
                                       @NotNull SemVer nodeVersion,
                                       @Nullable VirtualFile requestor, @Nullable Runnable onDone) {
    super(project);
    myProject = project;
    myInterpreter = interpreter;
    myNodeVersion = nodeVersion;
    myDone = onDone;
    setTitle("Configure Node.js v" + nodeVersion.getRawVersion() + " Core Library");
    // The requestor file goes to the scope view, which supplies the roots that configureLibrary
    // reads later.
    myModuleScopeSelectionView = new ModuleScopeSelectionView(project, requestor, true, true);
    JPanel panel = SwingHelper.newLeftAlignedVerticalPanel(myModuleScopeSelectionView.getComponent());
    panel.setBorder(IdeBorderFactory.createTitledBorder(JSBundle.message("settings.nodejs.core_library.title")));
    myCenterPanel = panel;
    SwingHelper.setPreferredWidth(myCenterPanel, JBUIScale.scale(350));
    setOKButtonText("Configure");
    // Must stay last, because it builds the window from the title, OK text and center panel that
    // are already set.
    init();
  }

  @Override
  protected ValidationInfo doValidate() {
    // Returning null reports no error, so validation never disables the OK button.
    return null;
  }

  @Override
  protected JComponent createCenterPanel() {
    return myCenterPanel;
  }

  @Override
  protected void doOKAction() {
    // Closing comes first; configuration then runs with the scope read from the view.
    super.doOKAction();
    configureLibrary();
  }

  /**
   * Reads the roots currently selected in the scope view and passes them, the interpreter, the
   * version and the onDone callback to the project's configurator. It can also be called without
   * showing the dialog, since it uses only fields set in the constructor.
   */
  public void configureLibrary() {
    NodeCoreLibraryConfigurator configurator = NodeCoreLibraryConfigurator.getInstance(myProject);
    List<VirtualFile> roots = myModuleScopeSelectionView.getLibraryScope();
    configurator.configureAndAssociateWith(myInterpreter, myNodeVersion, roots, myDone);
  }
}
