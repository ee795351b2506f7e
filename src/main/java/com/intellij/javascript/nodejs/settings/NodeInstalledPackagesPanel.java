/*
 * Installed-packages panel for Node packages that starts with the install button enabled and, in
 * single-dialog use, sizes the table viewport to 500 pixels wide and ten rows tall.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.openapi.project.Project;
import com.intellij.webcore.packaging.InstalledPackagesPanel;
import com.intellij.webcore.packaging.PackagesNotificationPanel;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;

public class NodeInstalledPackagesPanel extends InstalledPackagesPanel {

  public NodeInstalledPackagesPanel(@NotNull Project project, @NotNull PackagesNotificationPanel area, boolean singleDialog) {
    super(project, area);

    myInstallButton.setEnabled(true);
    if (singleDialog) {
      // The height follows the table's row height; for example, 10 rows of 24 pixels give 240
      // pixels.
      myPackagesTable.setPreferredScrollableViewportSize(new Dimension(500, myPackagesTable.getRowHeight() * 10));
    }
  }
}
