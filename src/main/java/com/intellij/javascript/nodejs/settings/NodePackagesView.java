/*
 * Builds a Swing view with the installed-packages panel in the center and its notification panel
 * below it. The view listens for Node version changes and gives the panel a new
 * NodePackageManagementService whenever the reported interpreter differs from the current one.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.packaging.PackagesNotificationPanel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackagesView implements NodeVersionListener {
  private final NodeInstalledPackagesPanel myPackagesPanel;
  private final JPanel myComponent;
  private final Project myProject;

  private NodeJsInterpreter myCurrentInterpreter;

  public NodePackagesView(@NotNull Project project, boolean singleDialog) {
    myProject = project;
    JPanel panel = new JPanel(new BorderLayout(0, 0));
    PackagesNotificationPanel packagesNotificationPanel = new PackagesNotificationPanel();
    myPackagesPanel = new NodeInstalledPackagesPanel(project, packagesNotificationPanel, singleDialog);

    panel.add(myPackagesPanel, BorderLayout.CENTER);
    panel.add(packagesNotificationPanel.getComponent(), BorderLayout.SOUTH);

    myComponent = panel;
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }


  @Override
  public void versionUpdateStarted() {
    // Clearing the interpreter at the start of an update hands the panel a null service until
    // versionUpdated reports the result.
    setNodeInterpreter(null);
  }

  @Override
  public void versionUpdated(@Nullable NodeJsInterpreter interpreter, @Nullable SemVer version) {
    // Updates that arrive after the project is disposed are ignored, so no service is built for a
    // dead project.
    if (myProject.isDisposed()) {
      return;
    }
    
    setNodeInterpreter(interpreter);
  }

  private void setNodeInterpreter(@Nullable NodeJsInterpreter interpreter) {
    // Two nulls count as equal, and otherwise deepEquals decides. Reporting the same interpreter
    // again therefore neither rebuilds the service nor reloads the package list.
    boolean equals = interpreter == null ? myCurrentInterpreter == null : interpreter.deepEquals(myCurrentInterpreter);
    if (!equals) {
      myCurrentInterpreter = interpreter;
      NodePackageManagementService service = null;
      if (interpreter != null) {
        service = new NodePackageManagementService(myProject, interpreter);
      }
      // A null service is passed when the interpreter was cleared.
      myPackagesPanel.updatePackages(service);
    }
  }
}
