package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cacheable transformer that keys its cache by the resolved type id, so types that are equal once
 * resolved share one result. A type met again while it is still being transformed (a recursive
 * type) can be left as it is.
 */
public abstract class JSCacheableTypeTransformerResolvedIdBase extends JSCacheableTypeTransformerBase {
  private final Map<JSResolvedTypeId, JSType> myMapped = new HashMap<>();
  private final Set<JSResolvedTypeId> myInProgress = new HashSet<>();
  private final boolean myReturnOriginalOnRecursion;

  protected JSCacheableTypeTransformerResolvedIdBase() {
    this(false);
  }

  protected JSCacheableTypeTransformerResolvedIdBase(boolean returnOriginalOnRecursion) {
    myReturnOriginalOnRecursion = returnOriginalOnRecursion;
  }

  @Override
  public void cacheValue(@NotNull JSType type, @NotNull JSType toCache) {
    JSResolvedTypeId id = type.getResolvedTypeId();
    // Finished: dropping the in-progress mark means a later lookup hits the cache instead of being
    // taken for recursion.
    myInProgress.remove(id);
    myMapped.put(id, toCache);
  }

  @Nullable
  @Override
  public JSType getCachedValue(@NotNull JSType type) {
    JSResolvedTypeId id = type.getResolvedTypeId();
    JSType value = myMapped.get(id);
    if (value != null) return value;
    // The first lookup marks the id in progress and returns null, so the caller transforms it. A
    // second lookup before cacheValue is recursion; without the flag it also gets null.
    if (!myInProgress.add(id) && myReturnOriginalOnRecursion) {
      // met again inside its own transformation
      return JSTypeBaseImpl.getSelfNoTransformationType();
    }
    return null;
  }
}
