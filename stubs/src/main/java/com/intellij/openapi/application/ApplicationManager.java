// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ApplicationManager {
  private static final Application ourApplication = new PlainApplication();

  @NotNull
  public static Application getApplication() {
    return ourApplication;
  }

  /**
   * The stand-in application: read and write actions and UI-thread tasks run at once on the calling thread,
   * pooled tasks on a plain thread pool; the dispatch thread is the event dispatch thread. It runs headless and not in unit-test mode.
   */
  private static final class PlainApplication implements Application {
    private final UserDataHolderBase myUserData = new UserDataHolderBase();
    private final ExecutorService myPool = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "ApplicationImpl pooled thread");
      thread.setDaemon(true);
      return thread;
    });
    private final PicoContainer myPicoContainer = new DefaultPicoContainer();

    @Override
    public <T> T getUserData(@NotNull Key<T> key) {
      return myUserData.getUserData(key);
    }

    @Override
    public <T> void putUserData(@NotNull Key<T> key, T value) {
      myUserData.putUserData(key, value);
    }

    @Override
    public void dispose() {
      myPool.shutdownNow();
    }

    @Override
    public void runReadAction(@NotNull Runnable action) {
      action.run();
    }

    @Override
    public <T> T runReadAction(@NotNull Computable<T> computation) {
      return computation.compute();
    }

    @Override
    public void runWriteAction(@NotNull Runnable action) {
      action.run();
    }

    @Override
    public <T> T runWriteAction(@NotNull Computable<T> computation) {
      return computation.compute();
    }

    @Override
    public boolean isReadAccessAllowed() {
      // Always true here, whereas the IDE grants read access only inside a read action or on the
      // dispatch thread.
      return true;
    }

    /**
     * This assert and the next two are empty, so they never fail; the IDE's versions report an
     * error when the lock or the dispatch thread is missing.
     */
    @Override
    public void assertReadAccessAllowed() {
    }

    @Override
    public void assertWriteAccessAllowed() {
    }

    @Override
    public void assertIsDispatchThread() {
    }

    @Override
    public boolean isDispatchThread() {
      return EventQueue.isDispatchThread();
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable) {
      runnable.run();
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable, @NotNull Condition<?> expired) {
      // The expired condition is asked once, with null, just before the task would run.
      if (!expired.value(null)) runnable.run();
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
      runnable.run();
    }

    @Override
    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state, @NotNull Condition<?> expired) {
      if (!expired.value(null)) runnable.run();
    }

    @Override
    public void invokeAndWait(@NotNull Runnable runnable) {
      runnable.run();
    }

    @Override
    public void invokeAndWait(@NotNull Runnable runnable, @NotNull ModalityState modalityState) {
      runnable.run();
    }

    @NotNull
    @Override
    public Future<?> executeOnPooledThread(@NotNull Runnable action) {
      return myPool.submit(action);
    }

    @NotNull
    @Override
    public <T> Future<T> executeOnPooledThread(@NotNull Callable<T> action) {
      return myPool.submit(action);
    }

    @Override
    public boolean isUnitTestMode() {
      return false;
    }

    @Override
    public boolean isHeadlessEnvironment() {
      return true;
    }

    @Override
    public boolean isInternal() {
      return false;
    }

    @NotNull
    @Override
    public PicoContainer getPicoContainer() {
      return myPicoContainer;
    }
  }
}
