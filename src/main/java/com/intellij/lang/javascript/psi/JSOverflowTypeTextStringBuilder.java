package com.intellij.lang.javascript.psi;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a type text for code; a type that would make the text endless is written once.
 */
public class JSOverflowTypeTextStringBuilder extends JSTypeTextStringBuilder {
  private static final int MAX_DEPTH = 100;
  /**
   * Compares by identity, not equals: meeting the same type object again while it is still in
   * progress means a cycle.
   */
  private final Set<JSType> myTypesInProgress = Collections.newSetFromMap(new IdentityHashMap<>());
  private int myDepth;

  @Override
  public boolean startProcessType(@NotNull JSType type) {
    // Beyond 100 nested types, or on a cycle, writes any in place of the type and skips its
    // children.
    if (myDepth >= MAX_DEPTH || !myTypesInProgress.add(type)) {
      myStringBuilder.append("any");
      return false;
    }
    myDepth++;
    return true;
  }

  @Override
  public void endProcessType(@NotNull JSType type) {
    // Undoes the start of the type, so the same type may be written again at another place in the
    // text.
    myTypesInProgress.remove(type);
    myDepth--;
  }
}
