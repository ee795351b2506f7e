package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSDefinitionExpression;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of the left side of an assignment that defines a symbol.
 */
public interface JSDefinitionExpressionStub extends JSQualifiedStub<JSDefinitionExpression>, JSTypeOwnerStub<JSDefinitionExpression>,
                                                    JSImplicitElementProviderStub<JSDefinitionExpression> {
  /**
   * These flags are read from stored stub data, so a change to what sets them shows only after
   * files are indexed again.
   */
  boolean isDeclaration();

  boolean keepsInitializerStub();

  /**
   * The name an assignment like {@code a = b} assigns, {@code b}, when it is a plain name.
   */
  @Nullable
  String getInitializerReference();
}
