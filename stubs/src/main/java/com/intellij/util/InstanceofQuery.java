// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

/**
 * The results of another query that are instances of one of the classes.
 */
public class InstanceofQuery<S, T> extends AbstractQuery<T> {
  private final Query<S> myDelegate;
  private final Class<? extends T>[] myClasses;

  @SafeVarargs
  public InstanceofQuery(@NotNull Query<S> originalQuery, Class<? extends T> @NotNull ... classes) {
    myDelegate = originalQuery;
    myClasses = classes;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected boolean processResults(@NotNull Processor<? super T> consumer) {
    return myDelegate.forEach(s -> {
      for (Class<? extends T> aClass : myClasses) {
        if (aClass.isInstance(s)) {
          return consumer.process((T)s);
        }
      }
      return true;
    });
  }
}
