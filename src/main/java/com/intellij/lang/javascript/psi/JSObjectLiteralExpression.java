/*
 * An object literal backed by a stub. getProperties returns JSProperty only, while
 * getPropertiesIncludingSpreads widens the result to JSElement so spreads can be included.
 * findProperty may return null.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSObjectLiteralExpressionStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSObjectLiteralExpression extends JSExpression, StubBasedPsiElement<JSObjectLiteralExpressionStub> {
  @NotNull
  JSProperty[] getProperties();

  @NotNull
  JSElement[] getPropertiesIncludingSpreads();

  @Nullable
  JSProperty getFirstProperty();

  @Nullable
  JSProperty findProperty(String name);

  boolean isEmpty();
}
