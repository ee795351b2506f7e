// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

/**
 * Runs after an item was chosen and its text inserted.
 */
public interface InsertHandler<T extends LookupElement> {
  void handleInsert(@NotNull InsertionContext context, @NotNull T item);
}
