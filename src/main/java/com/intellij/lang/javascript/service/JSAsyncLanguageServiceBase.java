package com.intellij.lang.javascript.service;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A language service that runs in a separate process, started when the service is first used
 * ({@link #getProcess()}) and started again when it has died, unless it has died too often
 * ({@link #getAliveCheckCount()} times, no sooner than {@link #getAliveCheckTimeout()} apart).
 * The output of the process goes to a console of the tool window of the service, if it has one.
 */
public abstract class JSAsyncLanguageServiceBase implements Disposable {
  /**
   * With the default of 5, the fifth failure makes the service unusable until
   * terminateStartedProcess resets the count.
   */
  private static final int DEFAULT_ALIVE_CHECK_COUNT = 5;
  private static final long DEFAULT_ALIVE_CHECK_TIMEOUT_MILLIS = 1000;

  @NotNull protected final Project myProject;
  @NotNull protected final String myConsoleId;
  @Nullable protected final JSLanguageServiceToolWindowManager myToolWindowManager;
  @Nullable protected final JSLanguageServiceQueue.ProcessConnector myProcessConnector;
  /**
   * How many times the process has died (or could not start) since the service was (re)started by the user.
   */
  @NotNull protected final AtomicInteger myFailCount = new AtomicInteger();

  @Nullable protected volatile JSLanguageServiceExecutor myExecutor;
  private final Object myLock = new Object();
  private volatile long myLastStartTime;
  /**
   * UNSURE until a subclass decides. Only NO blocks the service, and terminateStartedProcess sets
   * it back to UNSURE.
   */
  private volatile ThreeState myCanStartProcessState = ThreeState.UNSURE;
  private volatile boolean myDisposed;
  /**
   * Not volatile, because it is read and written only under myLock, from getProcess.
   */
  private boolean myToolWindowInitialized;

  protected JSAsyncLanguageServiceBase(@NotNull Project project) {
    this(project, "Console");
  }

  protected JSAsyncLanguageServiceBase(@NotNull Project project, @NotNull String consoleId) {
    myProject = project;
    myConsoleId = consoleId;
    myToolWindowManager = createToolWindow(project);
    // A local copy, so that the connector captures the tool window manager that is known to be
    // non-null.
    JSLanguageServiceToolWindowManager toolWindowManager = myToolWindowManager;
    myProcessConnector = toolWindowManager == null ? null : new JSLanguageServiceQueue.ProcessConnector() {
      @Override
      public void connectToProcessHandler(@NotNull ProcessHandler handler) {
        toolWindowManager.connectToProcessHandler(myConsoleId, handler);
      }

      @Override
      public void disconnectFromProcessHandler(boolean closeAssociatedConsoleView) {
        toolWindowManager.disconnectFromProcessHandler(myConsoleId, closeAssociatedConsoleView);
      }
    };
    // Only a real project becomes the parent, so the service is disposed when that project is.
    if (!project.isDefault()) {
      Disposer.register(project, this);
    }
  }

  /**
   * @return the name of the service, shown to the user
   */
  @NotNull
  protected abstract String getProcessName();

  /**
   * Starts the process of the service.
   *
   * @return null if it cannot be started now
   */
  @Nullable
  protected abstract JSLanguageServiceExecutor createLanguageServiceQueue();

  /**
   * @return the tool window the service shows its console and its errors in, if it has one
   */
  @Nullable
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    return null;
  }

  /**
   * Whether the tool window is shown once the process has started.
   */
  protected boolean needInitToolWindow() {
    return true;
  }

  /**
   * @return how many times the process may die before the service gives up starting it
   */
  protected int getAliveCheckCount() {
    return DEFAULT_ALIVE_CHECK_COUNT;
  }

  /**
   * @return how long after a start the process is not started again, if it dies
   */
  protected long getAliveCheckTimeout() {
    return DEFAULT_ALIVE_CHECK_TIMEOUT_MILLIS;
  }

  /**
   * Whether the service may be used now; a service that has died too often may not.
   */
  public boolean checkCanUseService() {
    return !myDisposed && !myProject.isDisposed() && myCanStartProcessState != ThreeState.NO &&
           myFailCount.get() < getAliveCheckCount();
  }

  @NotNull
  protected ThreeState getCanStartProcessState() {
    return myCanStartProcessState;
  }

  protected void setCanStartProcessState(@NotNull ThreeState state) {
    myCanStartProcessState = state;
  }

  public boolean isServiceCreated() {
    return myExecutor != null;
  }

  @Nullable
  public String getServiceCreationError() {
    JSLanguageServiceExecutor executor = myExecutor;
    return executor == null ? null : executor.getStartErrorMessage();
  }

  /**
   * @return the process of the service, started (again) if needed and allowed, or null
   */
  @Nullable
  protected JSLanguageServiceExecutor getProcess() {
    // Fast path without the lock while the current process is valid.
    JSLanguageServiceExecutor executor = myExecutor;
    if (executor != null && executor.isValid()) {
      return executor;
    }
    if (!checkCanUseService()) {
      return null;
    }
    synchronized (myLock) {
      // Read again under the lock, since another thread may have replaced the process while this
      // one waited.
      executor = myExecutor;
      if (executor != null) {
        if (checkServiceQueueAliveUnderLock(executor)) {
          return executor;
        }
        // A process that died within the timeout after its start is returned as it is, without
        // being restarted. This keeps a process that dies at once from being restarted in a tight
        // loop. With the default 1000 ms, a death 300 ms after the start is not counted.
        if (System.currentTimeMillis() - myLastStartTime < getAliveCheckTimeout()) {
          return executor;
        }
        // The death is counted before the process is disposed. The check that follows then refuses
        // a restart once the limit is reached.
        myFailCount.incrementAndGet();
        myExecutor = null;
        Disposer.dispose(executor);
        if (!checkCanUseService()) {
          return null;
        }
      }
      // Checked again under the lock, because dispose may have run while this thread waited for
      // it.
      if (myDisposed || myProject.isDisposed()) {
        return null;
      }
      executor = ReadAction.compute(this::createLanguageServiceQueue);
      if (executor != null) {
        // The start time is set only for a process that started. A null from
        // createLanguageServiceQueue is not counted as a failure here.
        myLastStartTime = System.currentTimeMillis();
        myExecutor = executor;
        initToolWindowIfNeeded();
      }
      return executor;
    }
  }

  /**
   * @return the process of the service if it is started, without starting it
   */
  @Nullable
  protected JSLanguageServiceExecutor getLSProcess() {
    return myExecutor;
  }

  /**
   * Called under the lock of the service for the existing process before it is used.
   *
   * @return false if the process is to be started again
   */
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    return serviceQueue.isValid();
  }

  private void initToolWindowIfNeeded() {
    JSLanguageServiceToolWindowManager toolWindowManager = myToolWindowManager;
    // The tool window is set up at most once per service, and never in unit tests.
    if (toolWindowManager == null || myToolWindowInitialized || ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }
    myToolWindowInitialized = true;
    // Runs later on the UI thread, and is dropped if the project is disposed first.
    ApplicationManager.getApplication().invokeLater(() -> {
      if (!myProject.isDisposed() && needInitToolWindow()) {
        toolWindowManager.init();
      }
    }, myProject.getDisposed());
  }

  /**
   * Stops the process, so that it is started again when the service is used next; the failures counted so far
   * are forgotten.
   */
  public void terminateStartedProcess(boolean recreateToolWindow) {
    JSLanguageServiceExecutor executor;
    // The process is taken out under the lock but disposed outside it, so disposing never blocks
    // getProcess.
    synchronized (myLock) {
      executor = myExecutor;
      myExecutor = null;
      // Resetting the count and the state lets a service that gave up be started again.
      myFailCount.set(0);
      myCanStartProcessState = ThreeState.UNSURE;
    }
    if (executor != null) {
      Disposer.dispose(executor);
    }
    JSLanguageServiceToolWindowManager toolWindowManager = myToolWindowManager;
    if (toolWindowManager != null && recreateToolWindow) {
      ApplicationManager.getApplication().invokeLater(() -> {
        if (!myProject.isDisposed()) {
          toolWindowManager.partiallyResetToolWindow();
        }
      }, myProject.getDisposed());
    }
  }

  /**
   * A reporter that only logs what the service reports.
   */
  @NotNull
  protected JSLanguageServiceQueue.ServiceInfoReporter createDefaultReporter() {
    String serviceName = getProcessName();
    return new JSLanguageServiceQueue.ServiceInfoReporter() {
      @NotNull
      @Override
      public String getServiceName() {
        return serviceName;
      }

      @Override
      public void logError(@NotNull String errorText) {
        JSLanguageServiceQueue.LOGGER.info(serviceName + ": " + errorText);
      }

      @Override
      public void setProcess(@Nullable String processText) {
      }

      @Override
      public void logCurrentErrors(@NotNull VirtualFile virtualFile, @NotNull List<JSAnnotationError> errors) {
      }
    };
  }

  @Override
  public void dispose() {
    JSLanguageServiceExecutor executor;
    synchronized (myLock) {
      // Set under the lock, so a getProcess waiting for the lock sees it and starts no new
      // process.
      myDisposed = true;
      executor = myExecutor;
      myExecutor = null;
    }
    if (executor != null) {
      Disposer.dispose(executor);
    }
  }
}
