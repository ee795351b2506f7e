/*
 * Runs an external language service process on its own single-thread executor and tracks its
 * lifecycle through a volatile State. The state starts as STARTING, becomes STARTED when the
 * connector reports readiness or ERROR_OR_TIMEOUT on failure, and becomes DISPOSED once torn down.
 * The constructor queues startup as the first executor task, so every callable passed to submit
 * runs after startup finishes and fails unless the state is then STARTED. Startup and disposal
 * share myInitializationLock, so a racing dispose either stops the process from being created or
 * finds its handler and destroys it. Start errors are kept for getStartErrorMessage and passed to
 * the reporter, which also shows the name of the running action.
 */
package com.intellij.lang.javascript.service;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceConnector;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.ui.EdtInvocationManager;
import com.intellij.util.ui.UIUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Spawns native process and communicates with it
 */
public class JSLanguageServiceExecutorImpl implements JSLanguageServiceExecutor {
  public static final String CANNOT_START_LANGUAGE_SERVICE_PROCESS = "Cannot start language service process";
  /**
   * Fallback user message used when the connector supplies no initialize error of its own.
   */
  public static final String TIMEOUT_ON_STARTING_SERVICE_PROCESS = "Timeout on starting language service process";
  public static final String CAN_NOT_GET_RESULT_FROM_LANGUAGE_SERVICE = "Can not get result from language service";

  /**
   * Guards process-handler creation and the state changes in startService against a concurrent
   * doDispose.
   */
  @NotNull private final Object myInitializationLock = new Object();
  /**
   * One thread: the startup task runs first, then submitted commands run one at a time in
   * submission order.
   */
  @NotNull protected final ExecutorService myExecutorService;
  @NotNull private final JSLanguageServiceQueue.ServiceInfoReporter myReporter;
  @NotNull protected final JSLanguageServiceConnector myServiceConnector;
  @NotNull private final Project myProject;
  @Nullable private final JSLanguageServiceQueue.ProcessConnector myProcessConnector;

  /**
   * Volatile because the executor thread, the dispatch thread and callers of getState or submit
   * read it without holding the lock.
   */
  @NotNull protected volatile State myState = State.STARTING;
  private volatile String myStartErrorMessage;
  /**
   * Lets doDispose run only once even when dispose is called from several threads.
   */
  private final AtomicReference<Boolean> myDisposed = new AtomicReference<>(false);
  /**
   * Set by createProcessHandler on the executor thread, and stays null if connect returned null or
   * threw.
   */
  @Nullable private ProcessHandler myProcessHandler;

  public JSLanguageServiceExecutorImpl(@NotNull final Project project,
                                       @NotNull JSLanguageServiceConnector serviceConnector,
                                       @Nullable JSLanguageServiceQueue.ProcessConnector processConnector,
                                       @NotNull JSLanguageServiceQueue.ServiceInfoReporter reporter) {
    myReporter = reporter;
    myProject = project;
    myProcessConnector = processConnector;
    myServiceConnector = serviceConnector;
    myExecutorService = ConcurrencyUtil.newSingleThreadExecutor("JS external service " + reporter.getServiceName());
    // Tying this executor to the project means closing the project runs dispose.
    Disposer.register(project, this);
    // Startup is queued on the executor so it precedes any task later queued through submit.
    myExecutorService.submit(this::startServiceWithProgress);
  }

  @Override
  @NotNull
  public final State getState() {
    return myState;
  }

  private void startServiceWithProgress() {

    BackgroundableProcessIndicator indicator = createIndicator();

    // The indicator is null when there is no process connector or the project is closed or
    // disposed.
    if (indicator != null && !indicator.isCanceled()) {
      indicator.start();
    }

    try {
      startService();
    }
    finally {
      // Runs even when startService returns early or throws, so the indicator is always finished
      // and disposed.
      if (indicator != null) {
        indicator.processFinish();
        disposeIndicator(indicator);
      }
    }
  }

  private void startService() {
    Exception initException = null;
    boolean gotTheNotification = false;

    synchronized (myInitializationLock) {
      // If dispose ran before this queued task started, no process is spawned at all.
      if (myState == State.DISPOSED) {
        debugLog("StartService: already disposed");
        return;
      }
      debugLog("Creating OS Handler");
      createProcessHandler();
      // createProcessHandler has already set ERROR_OR_TIMEOUT and reported the error in this case.
      if (myProcessHandler == null) return;
      debugLog("OS Handler created successfully");
      createUI(myProcessHandler);
    }

    // waiting happens outside the lock so that dispose is not blocked
    try {
      // A false result is handled below as a timeout, and an exception other than an interrupt as
      // a start error.
      gotTheNotification = myServiceConnector.awaitReadyNotification(myProcessHandler);
    }
    catch (InterruptedException ignore) {
      // Interrupts come, for example, from shutdownNow in shutdownPool; the interrupt flag is
      // restored and the state is left as it is.
      Thread.currentThread().interrupt();
      return;
    }
    catch (Exception e) {
      initException = e;
    }

    synchronized (myInitializationLock) {
      // Rechecked under the lock because dispose may have run during the wait, and DISPOSED must
      // not be overwritten.
      if (myState == State.DISPOSED) {
        debugLog("StartService after awaitReadyNotification. Already disposed.");
      }
      else if (initException != null) {
        myState = State.ERROR_OR_TIMEOUT;
        reportUserError(getPresentableExceptionMessage(initException));
        infoLog("Exception while waiting for ready notification", initException);
      }
      else if (gotTheNotification) {
        myState = State.STARTED;
      }
      else {
        myState = State.ERROR_OR_TIMEOUT;
        // The connector's own initialize error, when not null, takes precedence over the generic
        // timeout text.
        reportUserError(ObjectUtils.coalesce(myServiceConnector.getInitializeError(), TIMEOUT_ON_STARTING_SERVICE_PROCESS));

        infoLog("Timed out waiting for ready notification");
      }
    }
  }

  @Nullable
  private BackgroundableProcessIndicator createIndicator() {
    if (myProcessConnector == null) return null;
    final AtomicReference<BackgroundableProcessIndicator> ref = new AtomicReference<>();
    try {
      // Blocks the executor thread until the dispatch thread has run this; no indicator is made if
      // the project is closing or the service is already invalid.
      EdtInvocationManager.getInstance().invokeAndWait(() -> {
        if (!myProject.isDisposed() && myProject.isOpen() && isValid()) {
          ref.set(new BackgroundableProcessIndicator(myProject, "Starting " + myReporter.getServiceName() + " Service",
                                                     PerformInBackgroundOption.ALWAYS_BACKGROUND, "", "", false));
        }
      });
    }
    catch (InterruptedException ignore) {
      Thread.currentThread().interrupt();
    }
    catch (InvocationTargetException e) {
      JSLanguageServiceQueue.LOGGER.error(e);
    }
    // Null if the lambda did not set it or the invocation failed.
    return ref.get();
  }

  private void createUI(@NotNull final ProcessHandler processHandler) {
    // Attaching the process connector waits until the project is initialized and then runs on the
    // dispatch thread, and is skipped if the project is disposed by then.
    ReadAction.run(
      () -> StartupManager.getInstance(myProject).runWhenProjectIsInitialized(() -> {
        final Runnable runnable = () -> {
          if (myProject.isDisposed()) return;
          if (myProcessConnector != null) myProcessConnector.connectToProcessHandler(processHandler);
        };
        UIUtil.invokeLaterIfNeeded(runnable);
      }));
  }

  private void createProcessHandler() {
    try {
      myProcessHandler = myServiceConnector.connect();
      if (myProcessHandler == null) {
        myState = State.ERROR_OR_TIMEOUT;
        reportUserError(ObjectUtils.coalesce(myServiceConnector.getInitializeError(), TIMEOUT_ON_STARTING_SERVICE_PROCESS));
        infoLog("Error creating process handler");
        return;
      }

      // Stderr goes to the debug log and stdout to the trace log, and termination is forwarded to
      // the outer processTerminated.
      myProcessHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
          if (outputType == ProcessOutputTypes.STDERR) {
            if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) JSLanguageServiceQueue.LOGGER.debug("Stderr output: " + StringUtil.escapeLineBreak(event.getText()));
          }
          else if (outputType == ProcessOutputTypes.STDOUT) {
            if (JSLanguageServiceQueue.LOGGER.isTraceEnabled()) {
              JSLanguageServiceQueue.LOGGER.trace("Stdout output: " + StringUtil.escapeLineBreak(event.getText()));
            }
          }
        }

        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          JSLanguageServiceExecutorImpl.this.processTerminated();
          if (JSLanguageServiceQueue.LOGGER.isTraceEnabled()) {
            JSLanguageServiceQueue.LOGGER.trace("Process [" + event.getProcessHandler() + "] was killed " + event.getText());
          }
        }
      });
    }
    catch (Exception e) {
      myState = State.ERROR_OR_TIMEOUT;
      reportUserError(getPresentableExceptionMessage(e));
      JSLanguageServiceQueue.LOGGER.info("Error while creating OS Handler: " + e.getMessage(), e);
    }
  }

  protected void processTerminated() {
    // Only the live states are downgraded, so a termination caused by dispose leaves DISPOSED, and
    // an existing error state stays unchanged.
    if (myState == State.STARTED || myState == State.STARTING) myState = State.ERROR_OR_TIMEOUT;
  }

  private static String getPresentableExceptionMessage(@NotNull Throwable e) {
    // Prefers the localized message; the result can still be null when the exception carries no
    // message.
    return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage();
  }

  private void reportUserError(String message) {
    // Kept so that getStartErrorMessage can return it later.
    myStartErrorMessage = message;
    myReporter.logError(message);
  }

  @Override
  public final void dispose() {
    // Exactly one caller wins the false to true switch and runs doDispose; later calls only log.
    if (myDisposed.compareAndSet(false, true)) {
      doDispose();
    }
    else {
      debugLog("Dispose. already disposed");
    }
  }

  protected void doDispose() {
    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      JSLanguageServiceQueue.LOGGER.debug(String.format("Disposing service %s with hashCode %s", myReporter.getServiceName(), hashCode()), new Throwable());
    }

    final boolean isTest = ApplicationManager.getApplication().isUnitTestMode();
    final boolean isEdt = ApplicationManager.getApplication().isDispatchThread();

    // The same budget limits both the wait for process exit and the pool shutdown: 60000 ms in
    // unit tests, 50 ms on the dispatch thread and 1000 ms otherwise, so a dispose on the dispatch
    // thread blocks for about 100 ms at most.
    long timeoutMillis = isTest ? 60000 : (isEdt ? 50 : 1000);

    synchronized (myInitializationLock) {
      // Set under the lock so that startService stops at whichever of its two checks it reaches
      // next.
      myState = State.DISPOSED;

      if (myProcessHandler != null) {
        // Only a process still running is destroyed; destroyProcess blocks for up to
        // timeoutMillis.
        if (!myProcessHandler.isProcessTerminated() && !myProcessHandler.isProcessTerminating()) {
          destroyProcess(myProcessHandler, timeoutMillis);
        }
        UIUtil.invokeLaterIfNeeded(() -> {
          if (myProcessConnector != null) myProcessConnector.disconnectFromProcessHandler(false);
        });
      }
    }

    // Called outside the lock; shutdownNow interrupts the running task, for instance a startup
    // still blocked in awaitReadyNotification.
    shutdownPool(myExecutorService, timeoutMillis);
  }

  private static void destroyProcess(@NotNull ProcessHandler processHandler, long waitForTerminationTimeout) {
    final Semaphore semaphore = new Semaphore();
    // The permit is taken and the listener added before destroyProcess, so a quick termination
    // event cannot be missed; waitFor returns after the timeout even if no event arrives.
    semaphore.down();
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        semaphore.up();
      }
    });
    processHandler.destroyProcess();
    semaphore.waitFor(waitForTerminationTimeout);
  }

  private void shutdownPool(@NotNull ExecutorService pool, long timeout) {
    pool.shutdownNow();
    try {
      // A pool that does not stop in time is only logged, not retried.
      if (!pool.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
        JSLanguageServiceQueue.LOGGER.warn(String.format("%s: Pool did not terminate in %s milliseconds", myReporter.getServiceName(), timeout));
      }
      else {
        debugLog("Pool terminated");
      }
    }
    catch (InterruptedException ie) {
      // (Re-)Cancel if current thread also interrupted
      pool.shutdownNow();
      // Preserve interrupt status
      Thread.currentThread().interrupt();
    }
  }

  protected void startAction(@NotNull JSLanguageServiceCommand command) {
    startAction(command.getPresentableText(myProject));
  }

  protected void startAction(String presentableName) {
    // A null or empty name leaves the reporter's current process text unchanged.
    if (StringUtil.isEmpty(presentableName)) return;
    myReporter.setProcess(presentableName);
  }

  protected void endAction() {
    // The reporter's process text is cleared only while the state is STARTED.
    if (getState() == State.STARTED) myReporter.setProcess(null);
  }

  private void disposeIndicator(@Nullable final BackgroundableProcessIndicator indicator) {
    try {
      if (indicator != null) {
        // Cancelled here on the executor thread, but disposed later on the dispatch thread, and
        // only if the project still exists.
        if (!indicator.isCanceled()) indicator.cancel();
        UIUtil.invokeLaterIfNeeded(() -> {
          if (myProject.isDisposed()) return;
          Disposer.dispose(indicator);
        });
      }
    }
    catch (Exception e) {
      // Failures while disposing the indicator are logged at debug level and otherwise ignored.
      JSLanguageServiceQueue.LOGGER.debug(e.getMessage(), e);
    }
  }

  protected boolean isStarted() {
    return myState == State.STARTED;
  }

  @Override
  public boolean isValid() {
    // Reads the volatile field once so both comparisons see the same value; STARTING counts as
    // valid.
    State state = myState;
    return state != State.DISPOSED && state != State.ERROR_OR_TIMEOUT;
  }

  @Override
  public String getStartErrorMessage() {
    // The connector's initialize error wins; the result is null if neither value is set.
    return ObjectUtils.coalesce(myServiceConnector.getInitializeError(), myStartErrorMessage);
  }

  @NotNull
  public JSLanguageServiceConnector getProtocol() {
    return myServiceConnector;
  }

  /**
   * The state is checked when the task runs, not when it is queued: a call made during STARTING
   * waits behind startup and then runs only if startup reached STARTED, otherwise the Future fails
   * with IllegalStateException.
   */
  public <T> Future<T> submit(@Nullable final String presentableName, final Callable<? extends T> callable) {
    try {
      return myExecutorService.submit(() -> {
        if (myState != State.STARTED) {
          throw new IllegalStateException("Service is not started. State = " + myState.name());
        }
        startAction(presentableName);
        try {
          return callable.call();
        }
        catch (IOException e) {
          JSLanguageServiceQueue.LOGGER.debug(e.getMessage(), e);
          throw e;
        }
        catch (Throwable t) {
          JSLanguageServiceQueue.LOGGER.error(t.getMessage(), t);
          throw t;
        }
        finally {
          endAction();
        }
      });
    }
    catch (RejectedExecutionException e) {
      JSLanguageServiceQueue.LOGGER.debug(e.getMessage(), e);
      throw e;
    }
  }

  private void infoLog(final String message) {
    infoLog(message, null);
  }

  private void infoLog(final String message, @Nullable Throwable e) {
    // Every message is prefixed with the service name so that output from several services can be
    // told apart.
    JSLanguageServiceQueue.LOGGER.info(myReporter.getServiceName() + ": " + message, e);
  }

  private void debugLog(final String message) {
    JSLanguageServiceQueue.LOGGER.debug(myReporter.getServiceName() + ": " + message);
  }
}
