// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * A string kept in a stub.
 */
public final class StringRef {
  private final String myString;

  private StringRef(String string) {
    myString = string;
  }

  @Contract("null -> null; !null -> !null")
  public static StringRef fromString(@Nullable String source) {
    return source == null ? null : new StringRef(source);
  }

  @Contract("null -> null; !null -> !null")
  public static String toString(@Nullable StringRef ref) {
    return ref == null ? null : ref.myString;
  }

  public String getString() {
    return myString;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof StringRef && myString.equals(((StringRef)o).myString);
  }

  @Override
  public int hashCode() {
    return myString.hashCode();
  }

  @Override
  public String toString() {
    return myString;
  }
}
