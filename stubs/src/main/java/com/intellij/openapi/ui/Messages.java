// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.util.ui.EmptyIcon;

import java.awt.Component;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No message box is shown: questions are answered with "No" or "Cancel", inputs with null.
 */
public class Messages {
  /**
   * Return codes follow the IDE's, with YES and OK both 0, so callers compare results against
   * these constants.
   */
  public static final int OK = 0;
  public static final int YES = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  public static final String OK_BUTTON = "OK";
  public static final String YES_BUTTON = "Yes";
  public static final String NO_BUTTON = "No";
  public static final String CANCEL_BUTTON = "Cancel";

  private static final Icon ourIcon = EmptyIcon.ICON_16;

  public static void offDialogsAsSheets() {
  }

  public static void resetDialogsAsSheets() {
  }

  /**
   * Both icon getters return the same blank 16-pixel icon here, while the IDE returns distinct
   * question and information icons.
   */
  @NotNull
  public static Icon getQuestionIcon() {
    return ourIcon;
  }

  @NotNull
  public static Icon getInformationIcon() {
    return ourIcon;
  }

  public static void showErrorDialog(@Nullable Project project, String message, @NotNull String title) {
  }

  public static void showErrorDialog(@Nullable Component component, String message, @NotNull String title) {
  }

  public static void showErrorDialog(@Nullable Component component, String message) {
  }

  public static void showErrorDialog(String message, @NotNull String title) {
  }

  public static void showInfoMessage(@Nullable Project project, String message, @NotNull String title) {
  }

  public static void showInfoMessage(String message, @NotNull String title) {
  }

  public static int showYesNoDialog(@Nullable Project project, String message, @NotNull String title, @Nullable Icon icon) {
    return NO;
  }

  public static int showYesNoDialog(@Nullable Project project, String message, @NotNull String title,
                                    @NotNull String yesText, @NotNull String noText, @Nullable Icon icon) {
    return NO;
  }

  public static int showYesNoCancelDialog(@Nullable Project project, String message, @NotNull String title,
                                          @NotNull String yesText, @NotNull String noText, @NotNull String cancelText,
                                          @Nullable Icon icon) {
    return CANCEL;
  }

  public static int showOkCancelDialog(@Nullable Project project, String message, @NotNull String title,
                                       @NotNull String okText, @NotNull String cancelText, @Nullable Icon icon) {
    return CANCEL;
  }

  public static int showOkCancelDialog(@Nullable Project project, String message, @NotNull String title, @Nullable Icon icon) {
    return CANCEL;
  }

  public static int showOkCancelDialog(String message, @NotNull String title, @NotNull String okText, @NotNull String cancelText,
                                       @Nullable Icon icon) {
    return CANCEL;
  }

  @Nullable
  public static String showInputDialog(@Nullable Project project, String message, String title, @Nullable Icon icon,
                                       @Nullable String initialValue, @Nullable InputValidator validator) {
    return null;
  }

  @Nullable
  public static String showInputDialog(@Nullable Project project, String message, String title, @Nullable Icon icon) {
    return null;
  }

  @Nullable
  public static String showInputDialog(String message, String title, @Nullable Icon icon) {
    return null;
  }
}
