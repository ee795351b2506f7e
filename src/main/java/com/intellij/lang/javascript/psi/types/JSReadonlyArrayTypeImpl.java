/*
 * Array type that reports itself readonly and keeps that kind through copies. Both the transform
 * and the source copy build a JSReadonlyArrayTypeImpl again, so a readonly array does not turn
 * into a plain mutable array type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The TypeScript readonly array type (readonly T[], ReadonlyArray&lt;T&gt;).
 */
public class JSReadonlyArrayTypeImpl extends JSArrayTypeImpl {

  public JSReadonlyArrayTypeImpl(@Nullable JSType type, @NotNull JSTypeSource typeSource) {
    super(type, typeSource);
  }

  protected JSReadonlyArrayTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  public boolean isReadonly() {
    return true;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldComponentType = getType();
    JSType newComponentType = JSTypeUtils.transformTypeHierarchySafe(oldComponentType, childTransform);
    // The same component object means the transform changed nothing, so this instance is kept.
    if (oldComponentType == newComponentType) {
      return this;
    }
    return new JSReadonlyArrayTypeImpl(newComponentType, getSource());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSReadonlyArrayTypeImpl(getType(), source);
  }
}
