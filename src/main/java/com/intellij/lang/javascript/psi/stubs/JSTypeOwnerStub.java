package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * Stub that keeps the serialized type of its element, so the type is known without the tree.
 */
public interface JSTypeOwnerStub<T extends PsiElement> extends JSStubElement<T> {
  /**
   * Null when no type was recorded for the element.
   */
  @Nullable
  String getTypeString();

  boolean isTypeStrict();
}
