// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source;

import com.intellij.util.CharTable;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one copy of each token text.
 */
public class CharTableImpl implements CharTable {
  private final ConcurrentHashMap<String, String> myTable = new ConcurrentHashMap<>();

  @Override
  @NotNull
  public CharSequence intern(@NotNull CharSequence text) {
    String string = text.toString();
    String existing = myTable.putIfAbsent(string, string);
    return existing != null ? existing : string;
  }

  @Override
  @NotNull
  public CharSequence intern(@NotNull CharSequence baseText, int startOffset, int endOffset) {
    return intern(baseText.subSequence(startOffset, endOffset));
  }
}
