package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;

import org.jetbrains.annotations.NotNull;

/**
 * The record type of an object literal expression as written ("fresh"): assigning it is checked for
 * excess properties until it loses its freshness (e.g. by being stored in a variable).
 */
public interface JSFreshObjectLiteralType extends JSRecordType {
  /**
   * The same record type without freshness.
   */
  @NotNull
  JSRecordType removeFreshness();
}
