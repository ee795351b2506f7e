package com.intellij.lang.javascript.psi.stubs;

/**
 * A member made for a property with a computed name whose value is known.
 */
public interface TypeScriptImplicitMemberForComputedProperty extends TypeScriptProxyImplicitElement {
  /**
   * Whether the member was made only for one resolve and must not be kept in the results.
   */
  boolean isTemporary();
}
