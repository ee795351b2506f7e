// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.indexing;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public interface DataIndexer<Key, Value, Data> {
  @NotNull
  Map<Key, Value> map(@NotNull Data inputData);
}
