/*
 * Transforms a type by expanding it first: a JSCodeBasedType is replaced by its substitution, and
 * other types pass through unchanged. If expansion produced a different type, this transformer is
 * applied again over that type's hierarchy; otherwise the type goes to processExpanded, which
 * subclasses can override and which by default returns the type as is.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

public class JSRecursiveExpandTransformer extends JSCacheableTypeTransformerResolvedIdBase {

  public JSRecursiveExpandTransformer() {
  }

  public JSRecursiveExpandTransformer(boolean returnOriginalOnRecursion) {
    super(returnOriginalOnRecursion);
  }

  @Override
  @NotNull
  public final JSType fun(@NotNull final JSType type) {
    final JSType expandedType = expand(type);

    // When expansion yields a new type, its hierarchy is transformed and the transformed
    // expanded type is returned.
    if (expandedType != type) {
      return expandedType.transformTypeHierarchy(this);
    }
    return processExpandedWithGuard(type);
  }

  @NotNull
  private JSType processExpandedWithGuard(@NotNull JSType type) {
    return processExpanded(type);
  }

  @NotNull
  protected JSType expand(@NotNull JSType type) {
    return type instanceof JSCodeBasedType ? type.substitute() : type;
  }

  @NotNull
  protected JSType processExpanded(@NotNull JSType type) {
    return type;
  }
}
