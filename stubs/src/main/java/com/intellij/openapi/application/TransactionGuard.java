// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

/**
 * Runs model changes; the stand-in runs them at once.
 */
public class TransactionGuard {
  private static final TransactionGuard ourInstance = new TransactionGuard();

  @NotNull
  public static TransactionGuard getInstance() {
    return ourInstance;
  }

  public static void submitTransaction(@NotNull Disposable parentDisposable, @NotNull Runnable transaction) {
    transaction.run();
  }

  public void submitTransactionLater(@NotNull Disposable parentDisposable, @NotNull Runnable transaction) {
    ApplicationManager.getApplication().invokeLater(transaction);
  }
}
