// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.cacheBuilder;

import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

/**
 * Finds the words of a file's text for the word index.
 */
public interface WordsScanner {
  void processWords(@NotNull CharSequence fileText, @NotNull Processor<WordOccurrence> processor);
}
