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

  /**
   * The dotted text of the namespace's qualified name, or null for no namespace or an unnamed one.
   */
  @Nullable
  static String getQualifiedName(@Nullable JSNamespace namespace) {
    final JSQualifiedName name = namespace != null ? namespace.getQualifiedName() : null;
    return name != null ? name.getQualifiedName() : null;
  }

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
    // The last part of the qualified name, or null when there is no qualified name.
    final JSQualifiedName name = getQualifiedName();
    return name != null ? name.getName() : null;
  }

  default boolean isExplicitlyDeclared() {
    // By default, a namespace counts as explicitly declared exactly when its source is strict.
    return isSourceStrict();
  }
}
