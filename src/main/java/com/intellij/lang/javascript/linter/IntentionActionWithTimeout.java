/*
 * Base for intention actions that ignore repeated invocations. invoke runs invokeReally only when
 * more than the timeout has passed since the previous invoke call finished. That time is kept in a
 * static field, so it is shared by every subclass and instance.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

public abstract class IntentionActionWithTimeout implements IntentionAction {

  /**
   * Starts at 0, so a first call is always far past any ordinary timeout; being static, a call to
   * one action can suppress another.
   */
  private static long ourPrevInvokeFinishTimeMillis = 0;

  private final int myTimeoutMillis;

  protected IntentionActionWithTimeout(final int timeoutMillis) {
    myTimeoutMillis = timeoutMillis;
  }

  @Override
  public abstract @NotNull String getText();

  @Override
  public abstract @NotNull String getFamilyName();

  @Override
  public abstract boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file);

  @Override
  public final void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    // invocations coming sooner than the timeout after the previous one are ignored
    long passedTimeMillis = System.currentTimeMillis() - ourPrevInvokeFinishTimeMillis;
    if (passedTimeMillis > myTimeoutMillis) {
      invokeReally(project, editor, file);
    }
    // Updated even when the call was skipped: with a 300 ms timeout, calls at 0, 100 and 350 ms
    // run only the first, since 350 minus 100 is 250.
    ourPrevInvokeFinishTimeMillis = System.currentTimeMillis();
  }

  public abstract void invokeReally(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException;

  @Override
  public abstract boolean startInWriteAction();
}
