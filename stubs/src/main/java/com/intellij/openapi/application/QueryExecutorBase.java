// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;
import org.jetbrains.annotations.NotNull;

/**
 * A query executor that hands every result on; with {@code requireReadAction} the search runs in a read action.
 */
public abstract class QueryExecutorBase<Result, Params> implements QueryExecutor<Result, Params> {
  private final boolean myRequireReadAction;

  protected QueryExecutorBase(boolean requireReadAction) {
    myRequireReadAction = requireReadAction;
  }

  protected QueryExecutorBase() {
    this(false);
  }

  @Override
  public final boolean execute(@NotNull Params queryParameters, @NotNull Processor<? super Result> consumer) {
    boolean[] stopped = {false};
    Processor<Result> wrapper = result -> {
      if (!consumer.process(result)) {
        stopped[0] = true;
        return false;
      }
      return true;
    };
    if (myRequireReadAction) {
      ApplicationManager.getApplication().runReadAction(() -> processQuery(queryParameters, wrapper));
    }
    else {
      processQuery(queryParameters, wrapper);
    }
    return !stopped[0];
  }

  public abstract void processQuery(@NotNull Params queryParameters, @NotNull Processor<? super Result> consumer);
}
