// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a process and tells its listeners about start, output and termination.
 */
public abstract class ProcessHandler extends UserDataHolderBase {
  private enum State {INITIAL, RUNNING, TERMINATING, TERMINATED}

  private final List<ProcessListener> myListeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch myTerminated = new CountDownLatch(1);
  private volatile State myState = State.INITIAL;
  private volatile Integer myExitCode;

  protected ProcessHandler() {
  }

  public void startNotify() {
    synchronized (this) {
      if (myState != State.INITIAL) {
        return;
      }
      myState = State.RUNNING;
    }
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : myListeners) {
      listener.startNotified(event);
    }
  }

  protected abstract void destroyProcessImpl();

  protected abstract void detachProcessImpl();

  public abstract boolean detachIsDefault();

  @Nullable
  public abstract OutputStream getProcessInput();

  /**
   * Here destroy and detach act at once, even before startNotify; the IDE's handler holds them
   * back until start has been notified.
   */
  public void destroyProcess() {
    if (beginTermination(true)) {
      destroyProcessImpl();
    }
  }

  public void detachProcess() {
    if (beginTermination(false)) {
      detachProcessImpl();
    }
  }

  private boolean beginTermination(boolean willBeDestroyed) {
    synchronized (this) {
      if (myState == State.TERMINATING || myState == State.TERMINATED) {
        return false;
      }
      myState = State.TERMINATING;
    }
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : myListeners) {
      listener.processWillTerminate(event, willBeDestroyed);
    }
    return true;
  }

  protected void notifyProcessDetached() {
    notifyTerminated(0);
  }

  protected void notifyProcessTerminated(int exitCode) {
    notifyTerminated(exitCode);
  }

  private void notifyTerminated(int exitCode) {
    synchronized (this) {
      if (myState == State.TERMINATED) {
        return;
      }
      myState = State.TERMINATED;
      myExitCode = exitCode;
    }
    try {
      ProcessEvent event = new ProcessEvent(this, exitCode);
      for (ProcessListener listener : myListeners) {
        listener.processTerminated(event);
      }
    }
    finally {
      myTerminated.countDown();
    }
  }

  public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
    ProcessEvent event = new ProcessEvent(this, text);
    for (ProcessListener listener : myListeners) {
      listener.onTextAvailable(event, outputType);
    }
  }

  public boolean isStartNotified() {
    return myState != State.INITIAL;
  }

  public boolean isProcessTerminating() {
    return myState == State.TERMINATING;
  }

  public boolean isProcessTerminated() {
    return myState == State.TERMINATED;
  }

  @Nullable
  public Integer getExitCode() {
    return myExitCode;
  }

  public boolean waitFor() {
    try {
      myTerminated.await();
      return true;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return myTerminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public void addProcessListener(@NotNull ProcessListener listener) {
    myListeners.add(listener);
  }

  public void addProcessListener(@NotNull ProcessListener listener, @NotNull Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  public void removeProcessListener(@NotNull ProcessListener listener) {
    myListeners.remove(listener);
  }
}
