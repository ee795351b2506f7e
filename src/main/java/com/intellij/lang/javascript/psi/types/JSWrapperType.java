package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * A type that stands for another type it wraps, adding some context to it.
 */
public interface JSWrapperType extends JSType {
  /**
   * The wrapped type, without the context this wrapper adds.
   */
  @NotNull
  JSType getOriginalType();
}
