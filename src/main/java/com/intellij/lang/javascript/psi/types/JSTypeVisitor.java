package com.intellij.lang.javascript.psi.types;

import org.jetbrains.annotations.Nullable;

/**
 * Told by {@link JSTypeParser} about the names it meets in a type text; offsets are relative to the
 * start of the text.
 */
public interface JSTypeVisitor {
  /**
   * A type name, e.g. "a.B" in "Array.&lt;a.B&gt;".
   */
  default void visitSingleType(int startOffset, String name) {
  }

  /**
   * A property of a record type {name: type}; the type text is null when the property has none.
   */
  default void visitRecordProperty(int startOffset, String name, @Nullable String recordPropertyType) {
  }
}
