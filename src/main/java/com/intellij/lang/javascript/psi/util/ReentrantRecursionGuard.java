package com.intellij.lang.javascript.psi.util;

import com.intellij.openapi.util.Computable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stops endless recursion of computations keyed by T: a computation asked for again (in the same
 * thread) while it is still running gets null instead of recursing. The results of the
 * computations that ran inside such a cut depend on an incomplete answer, so they are not cached.
 */
public final class ReentrantRecursionGuard<T> {
  @NotNull private final String myName;
  /**
   * The stack is per thread, so the same key running in another thread is not a recursion.
   */
  private final ThreadLocal<List<Frame<T>>> myStack = ThreadLocal.withInitial(ArrayList::new);

  private static final class Frame<T> {
    final T key;
    boolean dirty;

    Frame(T key) {
      this.key = key;
    }
  }

  public ReentrantRecursionGuard(@NotNull String name) {
    myName = name;
  }

  /**
   * Computes the value for the key, or returns null when the key is already being computed. A
   * value that did not depend on a cut recursion is passed to cacheNewValue.
   */
  @Nullable
  public <V> V computeAndCache(@NotNull T key, @NotNull Consumer<? super V> cacheNewValue, @NotNull Function<? super T, ? extends V> compute) {
    List<Frame<T>> stack = myStack.get();
    // The check comes before pushing; on a hit nothing is pushed or cached.
    if (markRecursion(stack, key)) return null;
    Frame<T> frame = new Frame<>(key);
    stack.add(frame);
    V result;
    try {
      result = compute.apply(key);
    }
    finally {
      // Popping in finally keeps the stack balanced when compute throws; nothing is cached then.
      stack.remove(stack.size() - 1);
    }
    // A set flag means a nested call hit a cycle. If A computes B and B asks for A, B gets null,
    // and neither A nor B is cached.
    if (!frame.dirty) {
      cacheNewValue.accept(result);
    }
    return result;
  }

  /**
   * Runs the computation, or returns null when the key is already being computed. The memoize flag
   * is accepted for compatibility; nothing is memoized here.
   */
  @Nullable
  public <V> V doPreventingRecursion(@NotNull T key, boolean memoize, @NotNull Computable<? extends V> computable) {
    return computeAndCache(key, v -> {}, k -> computable.compute());
  }

  /**
   * Whether the key is being computed in this thread; if so, every computation started since then
   * is marked as not to be cached.
   */
  private static <T> boolean markRecursion(@NotNull List<Frame<T>> stack, @NotNull T key) {
    for (int i = 0; i < stack.size(); i++) {
      // Keys are compared with equals. The scan runs from the bottom, so the outermost frame of
      // the key is found.
      if (stack.get(i).key.equals(key)) {
        // Every frame from the key's frame upward is marked; frames below it stay clean.
        for (int j = i; j < stack.size(); j++) {
          stack.get(j).dirty = true;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "ReentrantRecursionGuard(" + myName + ")";
  }
}
