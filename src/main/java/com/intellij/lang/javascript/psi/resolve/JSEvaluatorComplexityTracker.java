/*
 * Limits how deeply nested evaluation tasks may run. Each runTask raises a depth counter for the
 * duration of its task and refuses the task once that depth reaches the branch limit. Inside
 * runTaskWithAccumulatingComplexity, every task run is also counted without being decremented, up
 * to three times the limit. Tasks run under a RecursionGuard, and a refusal marks the outermost
 * task's key so results computed under it are not cached.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.RecursionGuard;
import com.intellij.openapi.util.RecursionManager;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class JSEvaluatorComplexityTracker {

  /**
   * The limit is read from a system property and defaults to 6, which gives an accumulated limit
   * of 18.
   */
  private static final int MAX_BRANCH_COMPLEXITY = JSUtils.getSystemPropertySafely("idea.javascript.max.evaluation.branch.complexity", 6);
  private static final int ACCUMULATED_COMPLEXITY_MULTIPLIER = 3;

  private int currentBranchComplexity = 0;
  private boolean isAccumulating = false;
  private int accumulatedComplexity = 0;
  /**
   * Key of the outermost runTask still in progress; a refusal in any nested task prohibits result
   * caching for it.
   */
  private Object initialKey = null;

  private final RecursionGuard<Object> recursionGuard = RecursionManager.createGuard("js.evaluator.complexity.tracker");

  private static boolean ourAssertOnPrevention = false;

  public boolean runTask(@NotNull Supplier<Boolean> task) {
    boolean isInitial = initialKey == null;
    // A fresh key is made for every call, which ties the guard's caching to this particular task.
    Object key = new Object();
    if (isInitial) initialKey = key;
    // With the default limit, a task at depth 5 runs and a task at depth 6 is refused. The
    // accumulated count only grows within an accumulating scope.
    if (currentBranchComplexity < MAX_BRANCH_COMPLEXITY
        && (!isAccumulating || accumulatedComplexity < MAX_BRANCH_COMPLEXITY * ACCUMULATED_COMPLEXITY_MULTIPLIER)) {
      try {
        currentBranchComplexity++;
        if (isAccumulating) accumulatedComplexity++;
        // A null result from the guard counts as failure.
        Boolean succeeded = recursionGuard.doPreventingRecursion(key, true, task::get);
        return Boolean.TRUE.equals(succeeded);
      }
      finally {
        currentBranchComplexity--;
        if (isInitial) initialKey = null;
      }
    }
    else {
      // Results that depend on this cut-off evaluation must not be cached under the outermost key.
      recursionGuard.prohibitResultCaching(initialKey);
      if (isInitial) initialKey = null;
      return false;
    }
  }

  public void runTaskWithAccumulatingComplexity(@NotNull Supplier<Boolean> task) {
    boolean wasAccumulating = isAccumulating;
    try {
      isAccumulating = true;
      // Accumulation starts from the current depth times three. For example, depth 2 starts at 6,
      // which leaves 12 more tasks before refusals begin.
      if (!wasAccumulating) accumulatedComplexity = currentBranchComplexity * ACCUMULATED_COMPLEXITY_MULTIPLIER;
      runTask(task);
    }
    finally {
      // Only the outermost accumulating call resets the count, so nested accumulating calls share
      // one budget.
      if (!wasAccumulating) {
        accumulatedComplexity = 0;
        isAccumulating = false;
      }
    }
  }

  public boolean runTask(boolean checkOnlyIfSubTask, @NotNull Supplier<Boolean> task) {
    // At top level with checkOnlyIfSubTask set, the task runs directly, without counting or the
    // guard.
    return currentBranchComplexity == 0 && checkOnlyIfSubTask ? task.get() : runTask(task);
  }

  public static void assertOnRecursionPrevention(@NotNull Disposable disposable) {
    // The flag is static, so it is shared by all trackers until the disposable is disposed.
    ourAssertOnPrevention = true;
    Disposer.register(disposable, new Disposable() {
      @Override
      public void dispose() {
        ourAssertOnPrevention = false;
      }
    });
  }

  public static boolean isAssertOnPrevention() {
    return ourAssertOnPrevention;
  }

}
