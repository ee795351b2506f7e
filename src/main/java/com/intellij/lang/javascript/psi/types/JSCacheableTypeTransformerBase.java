/*
 * Memoizes recursive type transformations for each transformer instance in a HashMap keyed by the
 * input type. transformRecursive looks up the map first. On a miss it runs the transformation and
 * stores the result. A result identical to its input is stored as a shared marker type, which is
 * turned back into the input on later lookups.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSCacheableTypeTransformerBase implements JSRecursiveTypeTransformer {
  @NotNull
  private final Map<JSType, JSType> mapped = new HashMap<>();

  @Override
  @NotNull
  public final JSType transformRecursive(@NotNull final JSType appliedType,
                                         @NotNull final Transformer method) {
    final JSType value = getCachedValue(appliedType);

    if (value != null) {
      // On a marker hit, this returns the caller's appliedType rather than the stored key. The two
      // are equal by equals but may be different instances.
      return value == JSTypeBaseImpl.getSelfNoTransformationType() ? appliedType : value;
    }

    final JSType result = method.transformTypeOrCopyWithTransformation(this);
    // The marker is stored only when the transformation returned the very same instance as its
    // input. Any other result, including an equal copy, is cached as it is.
    cacheValue(appliedType, result == appliedType ? JSTypeBaseImpl.getSelfNoTransformationType() : result);
    return result;
  }

  public void cacheValue(@NotNull final JSType type, @NotNull final JSType toCache) {
    mapped.put(type, toCache);
  }

  @Nullable
  public JSType getCachedValue(@NotNull final JSType type) {
    return mapped.get(type);
  }
}
