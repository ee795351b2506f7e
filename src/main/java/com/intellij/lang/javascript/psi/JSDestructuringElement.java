/*
 * Declares a destructuring binding with an initializer, a type declaration and a nullable target
 * pattern.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSDestructuringElement extends JSInitializerOwner, JSTypeDeclarationOwner {
  @Nullable
  JSDestructuringContainer getTarget();
}
