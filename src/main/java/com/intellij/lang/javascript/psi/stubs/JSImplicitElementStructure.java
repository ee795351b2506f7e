package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.psi.PsiElement;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored form of an implicit element: everything but its provider. It is written into the
 * stub of the provider and turned back into an element for a given provider.
 */
public interface JSImplicitElementStructure extends JSElementBase {
  @Override
  @NotNull
  String getName();

  @Override
  @NotNull
  String getQualifiedName();

  @Nullable
  String getUserString();

  @NotNull
  JSImplicitElement.Type getType();

  @Nullable
  String getTypeString();

  /**
   * Writes into the provider's stub stream; the reading side must consume the fields in the same
   * order.
   */
  void serialize(@NotNull DataOutput dataStream) throws IOException;

  /**
   * The provider may be null; the element built takes whatever provider is passed as its parent.
   */
  @NotNull
  JSIndexableImplicitElement toImplicitElement(@Nullable PsiElement provider);
}
