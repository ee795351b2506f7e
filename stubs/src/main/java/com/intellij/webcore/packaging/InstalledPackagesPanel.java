// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.packaging;

import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of installed packages with buttons to install, remove and upgrade them.
 */
public class InstalledPackagesPanel extends JPanel {
  protected final JButton myInstallButton = new JButton("Install");
  protected final JTable myPackagesTable = new JTable();
  protected final Project myProject;
  protected final PackagesNotificationPanel myNotificationArea;
  protected PackageManagementService myPackageManagementService;

  public InstalledPackagesPanel(@NotNull Project project, @NotNull PackagesNotificationPanel area) {
    super(new BorderLayout());
    myProject = project;
    myNotificationArea = area;
    myInstallButton.setEnabled(false);
    add(new JScrollPane(myPackagesTable), BorderLayout.CENTER);
    add(myInstallButton, BorderLayout.SOUTH);
  }

  /**
   * Shows the packages of another service (none when null).
   */
  public void updatePackages(@Nullable PackageManagementService packageManagementService) {
    // Stores the service only; the real panel also reloads its package table.
    myPackageManagementService = packageManagementService;
    myInstallButton.setEnabled(packageManagementService != null);
  }
}
