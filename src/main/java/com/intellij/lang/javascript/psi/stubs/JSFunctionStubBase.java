package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a function of any kind: what the function says about itself (accessor, constructor,
 * generator, declared return type) without parsing its body.
 */
public interface JSFunctionStubBase<T extends JSFunction> extends JSQualifiedStub<T> {
  /**
   * Return type as text, or null; isReturnTypeStrict and hasExplicitlyDeclaredReturnType qualify
   * how it is taken.
   */
  @Nullable
  String getReturnTypeString();

  boolean isReturnTypeStrict();

  boolean hasExplicitlyDeclaredReturnType();

  boolean isGetProperty();

  boolean isSetProperty();

  boolean isConstructor();

  boolean isOverride();

  boolean isGenerator();

  boolean isReferencesArguments();

  boolean isReferencesThis();

  boolean constructorCanBeInvokedWithoutNew();

  boolean isAnonymousFunCall();
}
