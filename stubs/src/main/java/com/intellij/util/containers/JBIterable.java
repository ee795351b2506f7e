// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;

/**
 * A fluent iterable. Subclasses give {@link #iterator()}; every operation walks it again, lazily.
 */
public abstract class JBIterable<E> implements Iterable<E> {
  protected JBIterable() {
  }

  @NotNull
  public static <E> JBIterable<E> from(@Nullable Iterable<? extends E> iterable) {
    if (iterable == null) return empty();
    if (iterable instanceof JBIterable) {
      @SuppressWarnings("unchecked") JBIterable<E> result = (JBIterable<E>)iterable;
      return result;
    }
    return new JBIterable<E>() {
      @NotNull
      @Override
      @SuppressWarnings("unchecked")
      public Iterator<E> iterator() {
        return (Iterator<E>)iterable.iterator();
      }
    };
  }

  /**
   * The one element, or nothing when it is null.
   */
  @NotNull
  public static <E> JBIterable<E> of(@Nullable E element) {
    return from(element == null ? Collections.emptyList() : Collections.singletonList(element));
  }

  @SafeVarargs
  @NotNull
  public static <E> JBIterable<E> of(E @Nullable ... elements) {
    return from(elements == null ? Collections.emptyList() : Arrays.asList(elements));
  }

  @NotNull
  public static <E> JBIterable<E> empty() {
    return from(Collections.emptyList());
  }

  @NotNull
  public final <T> JBIterable<T> map(@NotNull Function<? super E, ? extends T> function) {
    JBIterable<E> source = this;
    return new JBIterable<T>() {
      @NotNull
      @Override
      public Iterator<T> iterator() {
        Iterator<E> it = source.iterator();
        return new Iterator<T>() {
          @Override
          public boolean hasNext() {
            return it.hasNext();
          }

          @Override
          public T next() {
            return function.fun(it.next());
          }
        };
      }
    };
  }

  /**
   * Maps the elements and drops the null results.
   */
  @NotNull
  public final <T> JBIterable<T> filterMap(@NotNull Function<? super E, ? extends T> function) {
    return this.<T>map(function).filter(Objects::nonNull);
  }

  @NotNull
  public JBIterable<E> filter(@NotNull Condition<? super E> condition) {
    JBIterable<E> source = this;
    return new JBIterable<E>() {
      @NotNull
      @Override
      public Iterator<E> iterator() {
        Iterator<E> it = source.iterator();
        return new Iterator<E>() {
          private E myNext;
          private boolean myHasNext;

          @Override
          public boolean hasNext() {
            while (!myHasNext && it.hasNext()) {
              E candidate = it.next();
              if (condition.value(candidate)) {
                myNext = candidate;
                myHasNext = true;
              }
            }
            return myHasNext;
          }

          @Override
          public E next() {
            if (!hasNext()) throw new NoSuchElementException();
            myHasNext = false;
            return myNext;
          }
        };
      }
    };
  }

  @NotNull
  public <T> JBIterable<T> filter(@NotNull Class<T> type) {
    return filter(type::isInstance).map(type::cast);
  }

  /**
   * Replaces each element by the elements the function gives for it.
   */
  @NotNull
  public final <T> JBIterable<T> flatten(@NotNull Function<? super E, ? extends Iterable<? extends T>> function) {
    JBIterable<E> source = this;
    return new JBIterable<T>() {
      @NotNull
      @Override
      public Iterator<T> iterator() {
        Iterator<E> outer = source.iterator();
        return new Iterator<T>() {
          private Iterator<? extends T> myInner = Collections.emptyIterator();

          @Override
          public boolean hasNext() {
            while (!myInner.hasNext() && outer.hasNext()) {
              Iterable<? extends T> next = function.fun(outer.next());
              myInner = next == null ? Collections.emptyIterator() : next.iterator();
            }
            return myInner.hasNext();
          }

          @Override
          public T next() {
            if (!hasNext()) throw new NoSuchElementException();
            return myInner.next();
          }
        };
      }
    };
  }

  @NotNull
  public final <T> JBIterable<T> flatMap(@NotNull Function<? super E, ? extends Iterable<? extends T>> function) {
    return flatten(function);
  }

  /**
   * The first {@code count} elements.
   */
  @NotNull
  public final JBIterable<E> take(int count) {
    JBIterable<E> source = this;
    return new JBIterable<E>() {
      @NotNull
      @Override
      public Iterator<E> iterator() {
        Iterator<E> it = source.iterator();
        return new Iterator<E>() {
          private int myTaken;

          @Override
          public boolean hasNext() {
            return myTaken < count && it.hasNext();
          }

          @Override
          public E next() {
            if (!hasNext()) throw new NoSuchElementException();
            myTaken++;
            return it.next();
          }
        };
      }
    };
  }

  /**
   * This stub sorts once, when sort is called, and the result holds that snapshot, so later
   * changes to the source are not seen; the IDE's JBIterable sorts again on each walk.
   */
  @NotNull
  public final JBIterable<E> sort(@NotNull Comparator<? super E> comparator) {
    List<E> list = toList();
    list.sort(comparator);
    return from(list);
  }

  @Nullable
  public final E first() {
    Iterator<E> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  @Nullable
  public final E last() {
    E result = null;
    for (E e : this) {
      result = e;
    }
    return result;
  }

  public final boolean isEmpty() {
    return !iterator().hasNext();
  }

  public final boolean isNotEmpty() {
    return iterator().hasNext();
  }

  public final int size() {
    int size = 0;
    for (E ignored : this) {
      size++;
    }
    return size;
  }

  public final boolean contains(@Nullable Object element) {
    for (E e : this) {
      if (Objects.equals(e, element)) return true;
    }
    return false;
  }

  public final boolean processEach(@NotNull Processor<? super E> processor) {
    for (E e : this) {
      if (!processor.process(e)) return false;
    }
    return true;
  }

  @NotNull
  public final <C extends Collection<? super E>> C addAllTo(@NotNull C collection) {
    for (E e : this) {
      collection.add(e);
    }
    return collection;
  }

  @NotNull
  public final List<E> toList() {
    return addAllTo(new ArrayList<>());
  }

  @NotNull
  public final Set<E> toSet() {
    return addAllTo(new LinkedHashSet<>());
  }

  /**
   * A map from the key each element gives to the element; later elements win on equal keys.
   */
  @NotNull
  public final <K> Map<K, E> toReverseMap(@NotNull Function<? super E, ? extends K> keyFunction) {
    Map<K, E> result = new LinkedHashMap<>();
    for (E e : this) {
      result.put(keyFunction.fun(e), e);
    }
    return result;
  }

  @Override
  public String toString() {
    return toList().toString();
  }
}
