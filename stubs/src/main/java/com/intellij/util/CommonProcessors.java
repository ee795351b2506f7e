// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class CommonProcessors {
  private CommonProcessors() {
  }

  /**
   * Collects every element and goes on.
   */
  public static class CollectProcessor<T> implements Processor<T> {
    private final Collection<T> myCollection;

    public CollectProcessor() {
      this(new ArrayList<>());
    }

    public CollectProcessor(@NotNull Collection<T> collection) {
      myCollection = collection;
    }

    @Override
    public boolean process(T t) {
      if (accept(t)) {
        myCollection.add(t);
      }
      return true;
    }

    protected boolean accept(T t) {
      return true;
    }

    @NotNull
    public Collection<T> getResults() {
      return myCollection;
    }
  }

  /**
   * Keeps the first accepted element and stops.
   */
  public static class FindFirstProcessor<T> implements Processor<T> {
    private T myValue;

    @Nullable
    public T getFoundValue() {
      return myValue;
    }

    @Override
    public boolean process(T t) {
      if (accept(t)) {
        myValue = t;
        return false;
      }
      return true;
    }

    protected boolean accept(T t) {
      return true;
    }
  }

  /**
   * Hands each distinct element once to the delegate.
   */
  public static class UniqueProcessor<T> implements Processor<T> {
    private final Set<T> myProcessed = new HashSet<>();
    private final Processor<? super T> myDelegate;

    public UniqueProcessor(@NotNull Processor<? super T> delegate) {
      myDelegate = delegate;
    }

    @Override
    public boolean process(T t) {
      synchronized (myProcessed) {
        if (!myProcessed.add(t)) return true;
      }
      return myDelegate.process(t);
    }
  }

  @NotNull
  public static <T> Processor<T> alwaysFalse() {
    return t -> false;
  }

  /**
   * A processor that passes each element to the consumer and goes on.
   */
  @NotNull
  public static <T> Processor<T> processAll(@NotNull java.util.function.Consumer<? super T> consumer) {
    return t -> {
      consumer.accept(t);
      return true;
    };
  }
}
