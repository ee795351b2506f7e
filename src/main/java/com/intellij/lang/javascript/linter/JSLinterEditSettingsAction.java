/*
 * An intention that opens a linter's settings dialog through the given configurable. The caption
 * defaults to the configurable's display name and the icon to the generic settings icon. Invoking
 * it defers the dialog to a later transaction. A static flag drops further invocations until that
 * deferred task has run.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterEditSettingsAction implements IntentionAction, Iconable {

  /**
   * Static, so it is shared by every instance: while one dialog request is pending, invocations
   * from any other settings action are ignored too.
   */
  private static boolean ourInvoked = false;
  private final @NotNull UntypedJSLinterConfigurable myDialogCreator;
  private final @NotNull String caption;
  private final Icon myIcon;

  public JSLinterEditSettingsAction(@NotNull UntypedJSLinterConfigurable dialogCreator, @Nullable Icon icon) {
    // A null icon is replaced here, so the one-argument-less path never stores null; the
    // three-argument constructor keeps whatever icon it gets.
    this(dialogCreator, dialogCreator.getDisplayName(), icon == null ? AllIcons.General.Settings : icon);
  }

  public JSLinterEditSettingsAction(@NotNull UntypedJSLinterConfigurable dialogCreator,
                                    @NotNull String caption,
                                    @Nullable Icon icon) {
    myDialogCreator = dialogCreator;
    this.caption = caption;
    myIcon = icon;
  }

  @Override
  public Icon getIcon(@IconFlags int flags) {
    return myIcon;
  }

  @Override
  @NotNull
  public String getText() {
    // For caption "MyLinter" the text is "MyLinter settings...".
    return caption + " settings...";
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
    // Always offered, whatever the editor or file.
    return true;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    // Repeated invocations before the deferred task runs return at once, so only one dialog is
    // requested.
    if (ourInvoked) return;
    ourInvoked = true;
    TransactionGuard.getInstance().submitTransactionLater(ApplicationManager.getApplication(), () -> {
      // The flag is cleared before the dialog is shown, so once the task starts a new invocation
      // is accepted again.
      ourInvoked = false;
      myDialogCreator.showEditDialog();
    });
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
