package com.intellij.lang.javascript.psi.stubs;

import com.intellij.openapi.util.Pair;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The stored form of a provider's indexing data: implicit element structures, typedefs, base types,
 * explicit class/interface marks and user strings.
 */
public interface JSElementIndexingDataStructure {
  /**
   * May be null; each entry is written out and later rebuilt with toImplicitElement for its
   * provider.
   */
  @Nullable
  Collection<? extends JSImplicitElementStructure> getImplicitElements();

  @Nullable
  Collection<Pair<String, String>> getTypedefs();

  @Nullable
  Collection<Pair<String, String>> getBaseTypes();

  boolean isClassExplicitly();

  boolean isInterfaceExplicitly();

  @Nullable
  Map<String, String> getUserStrings();
}
