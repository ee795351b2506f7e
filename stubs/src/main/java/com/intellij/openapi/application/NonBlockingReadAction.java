// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.CancellablePromise;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * A read action run on an executor; its result may be handed to a UI-thread consumer.
 */
public final class NonBlockingReadAction<T> {
  private final Callable<T> myComputation;
  private Consumer<? super T> myUiConsumer;

  NonBlockingReadAction(@NotNull Callable<T> computation) {
    myComputation = computation;
  }

  @NotNull
  public NonBlockingReadAction<T> inSmartMode(@NotNull Project project) {
    // The project is ignored, so this does not wait for indexing as the IDE does.
    return this;
  }

  @NotNull
  public NonBlockingReadAction<T> finishOnUiThread(@NotNull ModalityState modality, @NotNull Consumer<? super T> uiThreadAction) {
    myUiConsumer = uiThreadAction;
    return this;
  }

  @NotNull
  public CancellablePromise<T> submit(@NotNull Executor backgroundThreadExecutor) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    backgroundThreadExecutor.execute(() -> {
      try {
        T result = myComputation.call();
        if (myUiConsumer != null) {
          ApplicationManager.getApplication().invokeLater(() -> myUiConsumer.accept(result));
        }
        promise.setResult(result);
      }
      catch (Throwable e) {
        promise.setError(e);
      }
    });
    return promise;
  }
}
