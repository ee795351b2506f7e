// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A pattern: a class test and conditions, all of which must hold. Adding a condition gives a copy
 * of the pattern (of the same class) with the condition added.
 */
public abstract class ObjectPattern<T, Self extends ObjectPattern<T, Self>> implements Cloneable, ElementPattern<T> {
  private final InitialPatternCondition<T> myInitialCondition;
  private List<PatternCondition<? super T>> myConditions = new ArrayList<>();

  protected ObjectPattern(@NotNull InitialPatternCondition<T> condition) {
    myInitialCondition = condition;
  }

  protected ObjectPattern(@NotNull Class<T> aClass) {
    this(new InitialPatternCondition<T>(aClass) {
    });
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return accepts(o, new ProcessingContext());
  }

  @Override
  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    if (!myInitialCondition.accepts(o, context)) return false;
    for (PatternCondition<? super T> condition : myConditions) {
      //noinspection unchecked
      if (!((PatternCondition<Object>)condition).accepts(o, context)) return false;
    }
    return true;
  }

  @NotNull
  public Self with(@NotNull PatternCondition<? super T> condition) {
    ObjectPattern<T, Self> copy;
    try {
      //noinspection unchecked
      copy = (ObjectPattern<T, Self>)clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
    copy.myConditions = new ArrayList<>(myConditions);
    copy.myConditions.add(condition);
    //noinspection unchecked
    return (Self)copy;
  }

  @NotNull
  public Self and(@NotNull ElementPattern pattern) {
    return with(new PatternCondition<T>("and") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return pattern.accepts(t, context);
      }
    });
  }

  @NotNull
  public Self andNot(@NotNull ElementPattern pattern) {
    return with(new PatternCondition<T>("andNot") {
      @Override
      public boolean accepts(@NotNull T t, ProcessingContext context) {
        return !pattern.accepts(t, context);
      }
    });
  }

  public static class Capture<T> extends ObjectPattern<T, Capture<T>> {
    public Capture(@NotNull Class<T> aClass) {
      super(aClass);
    }

    public Capture(@NotNull InitialPatternCondition<T> condition) {
      super(condition);
    }
  }
}
