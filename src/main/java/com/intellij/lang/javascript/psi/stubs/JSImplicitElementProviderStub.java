package com.intellij.lang.javascript.psi.stubs;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of an element that contributes implicit elements; it keeps their indexing data so they can
 * be indexed and restored without the tree.
 */
public interface JSImplicitElementProviderStub<T extends PsiElement> extends JSStubElement<T> {
  /**
   * May be null; callers must check before reading implicit elements, typedefs or base types.
   */
  @Nullable
  JSElementIndexingDataStructure getIndexingDataStructure();
}
