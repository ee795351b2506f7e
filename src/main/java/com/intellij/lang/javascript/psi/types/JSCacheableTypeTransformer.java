/*
 * Wraps a given function as the per-type step of the caching transformer base, so its results are
 * memoized by that base class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;

import org.jetbrains.annotations.NotNull;

public final class JSCacheableTypeTransformer extends JSCacheableTypeTransformerBase {
  @NotNull
  private final Function<JSType, JSType> myTransformation;

  public JSCacheableTypeTransformer(@NotNull final Function<JSType, JSType> transformation) {
    myTransformation = transformation;
  }

  @Override
  @NotNull
  public JSType fun(@NotNull JSType type) {
    // No caching happens here; the base class caches around this call inside transformRecursive.
    return myTransformation.fun(type);
  }
}
