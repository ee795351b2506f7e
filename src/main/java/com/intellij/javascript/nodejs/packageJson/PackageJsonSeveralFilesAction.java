/*
 * Offers a notification action that dismisses the notification and opens a dialog listing the
 * given package.json files as checkboxes, all checked at first and shown by project-relative path.
 * Confirming the dialog collects the still-checked files in their original order and hands them to
 * InstallNodeLocalDependenciesAction, which installs them and shows a console.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.modules.InstallNodeLocalDependenciesAction;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.CheckBoxList;
import com.intellij.ui.ListSpeedSearch;
import com.intellij.ui.scale.JBUIScale;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonSeveralFilesAction extends DumbAwareAction {
  private final Project myProject;
  /**
   * Files offered in the dialog, and also the order in which checked files are passed on for
   * install.
   */
  private final List<VirtualFile> myPackageJsonFiles;
  private final Notification myNotification;

  public PackageJsonSeveralFilesAction(@NotNull Project project,
                                       @NotNull List<VirtualFile> packageJsonFiles,
                                       @NotNull Notification notification) {
    super("View and Install...");
    myProject = project;
    myPackageJsonFiles = packageJsonFiles;
    myNotification = notification;
  }

  @Override
  public void actionPerformed(@NotNull final AnActionEvent e) {
    // Expired first, so the notification goes away as soon as the user opens the dialog, whatever
    // they choose there.
    myNotification.expire();
    new MyDialog().show();
  }

  @NotNull
  private CheckBoxList<VirtualFile> createPanel() {
    CheckBoxList<VirtualFile> list = new CheckBoxList<>();
    for (VirtualFile packageJson : myPackageJsonFiles) {
      String presentablePath = JsbtUtil.getRelativePath(myProject, packageJson);
      // The last argument starts every file checked, so pressing OK without changes installs them
      // all.
      list.addItem(packageJson, presentablePath, true);
    }

    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Typing filters by the shown relative path, since each item is rendered as a JCheckBox
    // carrying that text.
    new ListSpeedSearch(list, item -> ((JCheckBox)item).getText());
    list.setPreferredSize(new Dimension(JBUIScale.scale(450), JBUIScale.scale(400)));
    return list;
  }

  private class MyDialog extends DialogWrapper {
    private final CheckBoxList<VirtualFile> myList;

    protected MyDialog() {
      super(myProject);
      setTitle("Missing Dependencies");
      // Must be built before init(), because init() calls createCenterPanel(), which would
      // otherwise return null.
      myList = createPanel();
      setOKButtonText("Install/Update");
      init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
      return myList;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
      return myList;
    }

    @Override
    protected void doOKAction() {
      super.doOKAction();
      // Installs only for the checked files. It runs after the dialog has closed.
      List<VirtualFile> checkedFiles = new ArrayList<>();
      // If the user unchecked everything, the list stays empty and the install call is still made
      // with it.
      for (VirtualFile packageJson : myPackageJsonFiles) {
        if (myList.isItemSelected(packageJson)) {
          checkedFiles.add(packageJson);
        }
      }
      InstallNodeLocalDependenciesAction.runAndShowConsole(myProject, checkedFiles);
    }
  }
}
