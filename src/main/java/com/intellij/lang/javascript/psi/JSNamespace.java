package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type of a namespace: a named type, the global scope, a type with a qualified name.
 */
public interface JSNamespace extends JSType {
  @Nullable
  JSQualifiedName getQualifiedName();

  boolean hasQualifiedName();

  @NotNull
  default JSContext getJSContext() {
    return JSContext.UNKNOWN;
  }

  default boolean isDeclaration() {
    return false;
  }

  default boolean isLocal() {
    return false;
  }

  @Nullable
  default PsiElement getLocalScope() {
    return null;
  }

  default boolean inheritsFunction() {
    return false;
  }

  @Nullable
  default String getName() {
    final JSQualifiedName name = getQualifiedName();
    return name != null ? name.getName() : null;
  }

  default boolean isExplicitlyDeclared() {
    return isSourceStrict();
  }
}
