// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.reference;

import com.intellij.openapi.util.Getter;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.Reference;

/**
 * A soft reference that is also a {@link Getter}.
 */
public class SoftReference<T> extends java.lang.ref.SoftReference<T> implements Getter<T> {
  public SoftReference(T referent) {
    super(referent);
  }

  @Nullable
  public static <T> T dereference(@Nullable Reference<T> ref) {
    return ref == null ? null : ref.get();
  }

  @Nullable
  public static <T> T deref(@Nullable Getter<T> ref) {
    return ref == null ? null : ref.get();
  }
}
