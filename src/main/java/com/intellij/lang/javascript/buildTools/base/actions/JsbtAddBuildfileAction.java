/*
 * Lets the user register another build file with the service's file manager. The action detects
 * the build files on a pooled thread and drops those the file manager already contains. Back on
 * the UI thread it shows a list popup with the remaining files and a trailing "Choose ..." entry.
 * Picking a file adds it at once. Picking "Choose ..." opens a file chooser; if the run task popup
 * was showing, it is hidden while the chooser is open and shown again afterwards.
 */
package com.intellij.lang.javascript.buildTools.base.actions;

import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.base.PaddedIconBuilder;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtAddBuildfileAction extends AnAction implements DumbAware {
  private final JsbtService myService;

  /**
   * popupPlace only changes the padding of the icon, whose two layers put the add and dropdown
   * icons on top of each other.
   */
  public JsbtAddBuildfileAction(@NotNull JsbtService service, boolean popupPlace) {
    super("Add " + service.getBuildfileCommonName());
    myService = service;

    LayeredIcon icon = JBUI.scale(new LayeredIcon(2));
    icon.setIcon(AllIcons.General.Add, 0);
    icon.setIcon(AllIcons.General.Dropdown, 1);

    getTemplatePresentation().setIcon(createIcon(icon, popupPlace));
    setShortcutSet(CommonShortcuts.getNewForDialogs());
  }

  @NotNull
  private static Icon createIcon(@NotNull Icon icon, boolean popupPlace) {
    if (!popupPlace) return icon;

    final int verticalPadding = 6;
    Icon paddedIcon = new PaddedIconBuilder(icon)
        .setTopBottomPaddings(verticalPadding / 2, verticalPadding / 2)
        .setLeftRightPaddings(5, 4)
        .build();
    return paddedIcon;
  }

  @Nullable
  public static Shortcut getKeyboardShortcut() {
    Shortcut[] shortcuts = CommonShortcuts.getNewForDialogs().getShortcuts();
    return ContainerUtil.findInstance(shortcuts, KeyboardShortcut.class);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    e.getPresentation().setEnabled(project != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      return;
    }

    // buildfile detection runs off the UI thread, the popup is shown back on it
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      List<VirtualFile> all = myService.detectAllBuildfiles(project);
      // Keeps only files that are detected but not yet added, so the popup never offers a build
      // file twice.
      List<VirtualFile> filtered = ContainerUtil.filter(all, file -> {
        JsbtFileManager fileManager = myService.getFileManager(project);
        return !fileManager.containsBuildfile(file);
      });

      UIUtil.invokeLaterIfNeeded(() -> {
        // The input event comes from the original action event, read after the background work
        // finishes; without a source component no popup is shown.
        InputEvent inputEvent = e.getInputEvent();
        Component component = inputEvent.getComponent();
        if (component == null) {
          return;
        }

        ListPopup popup = createPopup(project, myService, filtered);
        // A mouse trigger anchors the popup at the click point, while a keyboard trigger centres
        // it on the component.
        if (inputEvent instanceof MouseEvent) {
          popup.show(new RelativePoint(component, ((MouseEvent)inputEvent).getPoint()));
        }
        else {
          popup.showInCenterOf(component);
        }
      });
    });
  }

  @NotNull
  private static ListPopup createPopup(@NotNull Project project,
                                       @NotNull JsbtService service,
                                       @NotNull List<VirtualFile> files) {
    // Copies the list so the null entry can be appended without changing the caller's list; being
    // last, "Choose ..." always sits at the bottom.
    List<VirtualFile> values = new ArrayList<>(files);
    // null stands for the "Choose ..." entry
    values.add(null);

    ListPopupStep<VirtualFile> step = new BaseListPopupStep<VirtualFile>(null, values) {
      @NotNull
      @Override
      public String getTextFor(VirtualFile value) {
        if (value != null) {
          return JsbtUtil.getRelativePath(project, value);
        }
        return "Choose " + service.getBuildfileCommonName() + "...";
      }

      @Override
      public Icon getIconFor(VirtualFile file) {
        // The "Choose ..." entry has no file type, so it gets no icon.
        return file != null ? file.getFileType().getIcon() : null;
      }

      @Override
      public PopupStep onChosen(VirtualFile selectedValue, boolean finalChoice) {
        JsbtFileManager fileManager = service.getFileManager(project);
        if (selectedValue != null) {
          fileManager.addBuildfile(selectedValue);
        }
        else {
          // The chooser is deferred with invokeLater, so it runs only after onChosen has returned
          // FINAL_CHOICE.
          ApplicationManager.getApplication().invokeLater(() -> {
            FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
            fileChooserDescriptor.setTitle("Choose " + service.getBuildfileCommonName());

            // Records whether the run task popup was visible, so that only a popup that was really
            // hidden is restored.
            boolean popupShown = JsbtRunTaskAction.hidePopup(project);

            FileChooser.chooseFiles(fileChooserDescriptor, project, null, chosenFiles -> {
              // Only the first chosen file is added, and cancelling or choosing nothing adds
              // nothing.
              VirtualFile file = ContainerUtil.getFirstItem(chosenFiles);
              if (file != null) {
                fileManager.addBuildfile(file);
              }
            });

            // The request runs on the Swing thread after a 50 ms delay.
            if (popupShown) {
              // show the hidden run task popup again shortly afterwards
              new Alarm(Alarm.ThreadToUse.SWING_THREAD).addRequest(() -> JsbtRunTaskAction.showPopup(project), 50);
            }
          });
        }
        // Both branches close the popup; the chooser path continues in the deferred task.
        return FINAL_CHOICE;
      }
    };
    return JBPopupFactory.getInstance().createListPopup(step);
  }
}
