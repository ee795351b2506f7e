package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswerConsumer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Function;

/**
 * The queue of the commands of a language service process: the commands are sent one after another from the
 * thread of the service, each with the arguments the cache of the queue computes for it, and the answers complete
 * the futures the commands return.
 */
public class JSLanguageServiceQueueImpl extends JSLanguageServiceExecutorImpl implements JSLanguageServiceQueue {
  @NotNull private final Project myProject;
  @NotNull protected final JSLanguageServiceCacheData myCacheData;

  public JSLanguageServiceQueueImpl(@NotNull Project project,
                                    @NotNull JSLanguageServiceProtocol protocol,
                                    @Nullable ProcessConnector processConnector,
                                    @NotNull ServiceInfoReporter reporter,
                                    @NotNull JSLanguageServiceCacheData cacheData) {
    super(project, protocol, processConnector, reporter);
    myProject = project;
    myCacheData = cacheData;
    // The cache data and the protocol are disposed together with this queue.
    Disposer.register(this, cacheData);
    Disposer.register(this, protocol);
  }

  @NotNull
  @Override
  public JSLanguageServiceProtocol getProtocol() {
    return (JSLanguageServiceProtocol)super.getProtocol();
  }

  @Override
  public void resetCaches() {
    myCacheData.clear();
  }

  /**
   * Writes the command to the process.
   *
   * @return the token to cancel the command with
   */
  protected Object sendData(@NotNull JSLanguageServiceCommand command,
                            @NotNull JSLanguageServiceObject data,
                            @Nullable JSLanguageServiceAnswerConsumer consumer) throws Exception {
    return getProtocol().sendCommand(command, data, consumer);
  }

  @Nullable
  @Override
  public <T> CompletableFuture<T> executeWithCache(@NotNull JSLanguageServiceCacheableCommand command,
                                                   @NotNull JSLanguageServiceCacheableCommandProcessor<? extends T> additionalProcessor) {
    // A queue that is no longer valid gives null, not a failed future, so callers have to check
    // for null.
    if (!isValid()) {
      return null;
    }
    // On a cache hit the command is not sent; the answer is rebuilt from the cached value.
    T cached = myCacheData.getValueFromCache(command);
    if (cached != null) {
      // The cache holds a T, while the processor is typed on a subtype of T; the cast lets
      // processFromCache take the cached value.
      @SuppressWarnings("unchecked")
      JSLanguageServiceCacheableCommandProcessor<T> processor = (JSLanguageServiceCacheableCommandProcessor<T>)additionalProcessor;
      return CompletableFuture.completedFuture(processor.processFromCache(command, cached));
    }
    return execute(command, (object, answer) -> {
      T value = additionalProcessor.process(command, object, answer);
      // The value is cached only after the processor has returned. If it throws, nothing is cached
      // and the future fails through the catch in execute.
      myCacheData.putCacheValue(command, answer, value);
      return value;
    });
  }

  @Override
  public <T> CompletableFuture<T> execute(@NotNull JSLanguageServiceCommand command, @NotNull JSLanguageServiceCommandProcessor<T> processor) {
    CompletableFuture<T> result = new CompletableFuture<>();
    submitCommand(command, result, object -> answer -> {
      try {
        // Completes the future with what the processor built from the arguments sent and the
        // answer.
        result.complete(processor.process(object, answer));
      }
      catch (Throwable t) {
        result.completeExceptionally(t);
      }
    });
    return result;
  }

  @Override
  public void executeNoBlocking(@NotNull JSLanguageServiceCommand command,
                                @Nullable Consumer<? super JSLanguageServiceAnswer> endOfCommandHandler,
                                @Nullable Consumer<? super JSLanguageServiceObject> resultProcessor) {
    // With no future, a failure is only logged.
    submitCommand(command, null, object -> {
      if (resultProcessor != null) {
        resultProcessor.consume(object);
      }
      // A null consumer means no answer is handled for this command.
      return endOfCommandHandler == null ? null : answer -> endOfCommandHandler.consume(answer);
    });
  }

  @Override
  public void executeNoBlocking(@NotNull JSLanguageServiceCommand command,
                                @Nullable Consumer<? super JSLanguageServiceAnswer> resultProcessor) {
    executeNoBlocking(command, resultProcessor, null);
  }

  /**
   * Sends the command from the thread of the service. The arguments are computed there, in the order of the
   * commands, since they depend on what the commands before have sent.
   *
   * @param result           the future of the command, completed with null when nothing is sent and exceptionally
   *                         when the command cannot be sent; a cancelled future drops the answer
   * @param consumerProvider gives the consumer of the answer for the arguments sent
   */
  private <T> void submitCommand(@NotNull JSLanguageServiceCommand command,
                                 @Nullable CompletableFuture<T> result,
                                 @NotNull Function<JSLanguageServiceObject, JSLanguageServiceAnswerConsumer> consumerProvider) {
    try {
      myExecutorService.execute(() -> {
        // A future that is already done (cancelled by the caller, say) before its turn comes is
        // not sent at all.
        if (result != null && result.isDone()) {
          return;
        }
        if (!isStarted()) {
          fail(result, new IllegalStateException("Service is not started. State = " + getState().name()));
          return;
        }
        // startAction and endAction always come in pairs, because of the finally below.
        startAction(command);
        try {
          // Computed here, on the service thread, so each command's arguments see the cache as the
          // commands before it left it.
          JSLanguageServiceObject data = myCacheData.updateCacheAndGetServiceObject(command);
          // Null arguments mean there is nothing to send; the future completes with null.
          if (data == null) {
            if (result != null) {
              result.complete(null);
            }
            return;
          }
          Object token = sendData(command, data, consumerProvider.apply(data));
          if (result != null) {
            // Cancelling the future after the command is sent passes the token to the protocol to
            // drop the answer. whenComplete also runs at once if the future is already done.
            result.whenComplete((value, error) -> {
              if (result.isCancelled()) {
                getProtocol().cancelCommand(token);
              }
            });
          }
        }
        catch (Exception e) {
          // A failure while computing the arguments or sending fails the future.
          LOGGER.debug(e.getMessage(), e);
          fail(result, e);
        }
        finally {
          endAction();
        }
      });
    }
    catch (RejectedExecutionException e) {
      LOGGER.debug(e.getMessage(), e);
      fail(result, e);
    }
  }

  private static void fail(@Nullable CompletableFuture<?> result, @NotNull Throwable error) {
    if (result != null) {
      result.completeExceptionally(error);
    }
  }
}
