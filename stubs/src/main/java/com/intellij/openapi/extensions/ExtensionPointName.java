// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.extensions;

import com.intellij.openapi.components.ComponentManager;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * The name of an extension point; its extensions come from {@link Extensions#getRootArea()}, or from the area of the
 * project given (an empty list when nothing is registered).
 */
public final class ExtensionPointName<T> {
  private final String myName;
  // the class whose static field holds this name: its declared type argument gives the array type of getExtensions()
  private final Class<?> myDeclaringClass;
  private volatile Class<?> myExtensionClass;

  public ExtensionPointName(@NonNls @NotNull String name) {
    myName = name;
    myDeclaringClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
      .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
        .filter(c -> c != ExtensionPointName.class)
        .findFirst()
        .orElse(null));
  }

  @NotNull
  public static <T> ExtensionPointName<T> create(@NonNls @NotNull String name) {
    return new ExtensionPointName<>(name);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public List<T> getExtensionList() {
    ExtensionPoint<T> point = Extensions.getRootArea().findExtensionPoint(myName);
    // A name with no registered point gives an empty list in this stub, where the host throws for
    // a point that was never registered; getExtensionsIfPointIsRegistered exists there to avoid
    // that.
    return point == null ? Collections.emptyList() : point.getExtensionList();
  }

  @NotNull
  public List<T> getExtensionList(@Nullable ComponentManager areaInstance) {
    ExtensionPoint<T> point = Extensions.getArea(areaInstance).findExtensionPoint(myName);
    return point == null ? Collections.emptyList() : point.getExtensionList();
  }

  public T @NotNull [] getExtensions() {
    return getExtensions(null);
  }

  @SuppressWarnings("unchecked")
  public T @NotNull [] getExtensions(@Nullable ComponentManager areaInstance) {
    List<T> list = getExtensionList(areaInstance);
    // The host makes this array of the class named for the point in the descriptor. Here the type
    // comes from the caller's static field, as in a field declared with type argument Foo giving
    // Foo[]. Failing that, extensions A and B that both extend Base give Base[], and an empty list
    // gives Object[].
    return list.toArray((T[])Array.newInstance(getExtensionClass(list), list.size()));
  }

  @NotNull
  private Class<?> getExtensionClass(@NotNull List<T> extensions) {
    Class<?> result = myExtensionClass;
    if (result == null) {
      result = findDeclaredTypeArgument();
      if (result == null) {
        result = extensions.isEmpty() ? Object.class : commonClass(extensions);
      }
      else {
        myExtensionClass = result;
      }
    }
    return result;
  }

  @Nullable
  private Class<?> findDeclaredTypeArgument() {
    if (myDeclaringClass == null) return null;
    for (Field field : myDeclaringClass.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers()) || field.getType() != ExtensionPointName.class) continue;
      try {
        field.setAccessible(true);
        if (field.get(null) != this) continue;
      }
      catch (ReflectiveOperationException | RuntimeException e) {
        continue;
      }
      Type type = field.getGenericType();
      if (type instanceof ParameterizedType) {
        Type argument = ((ParameterizedType)type).getActualTypeArguments()[0];
        if (argument instanceof ParameterizedType) argument = ((ParameterizedType)argument).getRawType();
        if (argument instanceof Class) return (Class<?>)argument;
      }
    }
    return null;
  }

  @NotNull
  private static Class<?> commonClass(@NotNull List<?> extensions) {
    Class<?> result = extensions.get(0).getClass();
    for (Object extension : extensions) {
      while (!result.isInstance(extension)) {
        result = result.getSuperclass();
      }
    }
    return result;
  }

  @NotNull
  public List<T> getExtensionsIfPointIsRegistered() {
    return getExtensionList();
  }

  @NotNull
  public List<T> getExtensionsIfPointIsRegistered(@Nullable ComponentManager areaInstance) {
    return getExtensionList(areaInstance);
  }

  @NotNull
  public Stream<T> extensions() {
    return getExtensionList().stream();
  }

  @Nullable
  public <V extends T> V findExtension(@NotNull Class<V> instanceOf) {
    for (T extension : getExtensionList()) {
      if (instanceOf.isInstance(extension)) return instanceOf.cast(extension);
    }
    return null;
  }

  @NotNull
  public <V extends T> V findExtensionOrFail(@NotNull Class<V> instanceOf) {
    V extension = findExtension(instanceOf);
    if (extension == null) {
      throw new IllegalArgumentException("could not find extension implementation " + instanceOf + " of " + myName);
    }
    return extension;
  }

  @Override
  public String toString() {
    return myName;
  }
}
