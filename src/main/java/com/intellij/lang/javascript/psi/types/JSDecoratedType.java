package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A type with marks about its nullability: declared ones (JSDoc ?Type and !Type) and ones that flow
 * analysis inferred.
 */
public interface JSDecoratedType extends JSType {
  enum TypeDecoration {
    /**
     * JSDoc ?Type: null is allowed.
     */
    JSDOC_NULLABLE,
    /**
     * JSDoc !Type: null is not allowed.
     */
    JSDOC_NOTNULL,
    /**
     * The INFERRED_ marks come from flow analysis rather than from JSDoc.
     */
    INFERRED_NULL,
    INFERRED_NOTNULL,
    INFERRED_UNDEFINED,
    INFERRED_NOTUNDEFINED,
    INFERRED_NULL_OR_UNDEFINED,
    INFERRED_POSSIBLY_NULL,
    INFERRED_POSSIBLY_UNDEFINED,
    INFERRED_POSSIBLY_NULL_OR_UNDEFINED,
    /**
     * The value is known to be of a primitive type.
     */
    INFERRED_PRIMITIVE
  }

  /**
   * The type without the decorations.
   */
  @NotNull
  JSType getOriginalType();

  /**
   * A set, so one type can carry several marks at once, e.g. a JSDoc mark and an inferred one.
   */
  @NotNull
  Set<TypeDecoration> getDecorations();
}
