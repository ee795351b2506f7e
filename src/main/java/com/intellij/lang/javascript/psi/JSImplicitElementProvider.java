/*
 * Finds the implicit elements an element contributes by matching qualified names against its
 * indexing data.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element that contributes implicit elements to the indexes.
 */
public interface JSImplicitElementProvider extends JSElement {
  @Nullable
  JSElementIndexingData getIndexingData();

  @NotNull
  default List<JSImplicitElement> findElementsByQualifiedName(@NotNull String qName) {
    final JSElementIndexingData data = getIndexingData();
    final Collection<JSImplicitElement> elements = data != null ? data.getImplicitElements() : null;
    // No indexing data, or no implicit elements in it, yields an empty list rather than null.
    if (elements == null) return Collections.emptyList();
    final List<JSImplicitElement> result = new ArrayList<>();
    for (JSImplicitElement element : elements) {
      // Only an exact match of the whole qualified name counts, so every element with that name is
      // returned in the collection's order.
      if (qName.equals(element.getQualifiedName())) result.add(element);
    }
    return result;
  }
}
