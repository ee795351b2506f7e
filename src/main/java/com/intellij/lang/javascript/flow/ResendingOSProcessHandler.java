package com.intellij.lang.javascript.flow;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler of a Flow process that keeps what the process prints and sends it again to every
 * listener added later, so a console attached after the process has started still shows the
 * output from its start.
 * <p>
 * After {@link #stopAfterNextListenerAdded()} the next listener added is the last one to get the
 * kept output; from then on the output is neither kept nor resent.
 */
public class ResendingOSProcessHandler extends OSProcessHandler {
  /**
   * Guards the kept output and the listener list together, so a listener added while text arrives
   * gets each piece of text exactly once and in order.
   */
  private final Object myLock = new Object();
  private final List<Pair<String, Key>> myOutput = new ArrayList<>();
  private boolean myResending = true;
  private boolean myStopAfterNextListener;

  public ResendingOSProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  public ResendingOSProcessHandler(@NotNull Process process, @Nullable String commandLine) {
    super(process, commandLine);
  }

  public void stopAfterNextListenerAdded() {
    synchronized (myLock) {
      myStopAfterNextListener = true;
    }
  }

  @Override
  public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
    synchronized (myLock) {
      if (myResending) {
        // Kept pieces pile up until stopAfterNextListenerAdded has taken effect.
        myOutput.add(Pair.create(text, outputType));
      }
      // Storing and delivering happen under the lock that addProcessListener holds, so a listener
      // being added gets a piece either from the resend or live, never both.
      super.notifyTextAvailable(text, outputType);
    }
  }

  @Override
  public void addProcessListener(@NotNull ProcessListener listener) {
    synchronized (myLock) {
      // Registered before the resend, under the same lock: no live text can slip in between, so
      // the kept output comes first and live output follows.
      super.addProcessListener(listener);
      resendTo(listener);
    }
  }

  @Override
  public void addProcessListener(@NotNull ProcessListener listener, @NotNull Disposable parentDisposable) {
    synchronized (myLock) {
      super.addProcessListener(listener, parentDisposable);
      resendTo(listener);
    }
  }

  private void resendTo(@NotNull ProcessListener listener) {
    // Once resending has stopped, a new listener gets only text printed after it was added.
    if (!myResending) return;
    for (Pair<String, Key> text : myOutput) {
      listener.onTextAvailable(new ProcessEvent(this, text.first), text.second);
    }
    // The flag takes effect only here, once the next listener has had the kept output.
    if (myStopAfterNextListener) {
      myResending = false;
      myOutput.clear();
    }
  }
}
