package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;

import org.jetbrains.annotations.Nullable;

/**
 * A provider that computes its indexing data from the tree and keeps it.
 */
public interface JSIndexingDataHolder extends JSImplicitElementProvider {
  /**
   * Builds the data from the tree; getIndexingData returns the result that is kept.
   */
  @Nullable
  JSElementIndexingData calculateIndexingData();
}
