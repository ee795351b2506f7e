package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A member of a type made by merging several declarations (a union, a mapped key set).
 */
public interface TypeScriptMergedTypeImplicitElement extends TypeScriptProxyImplicitElement {
  /**
   * Whether the documentation comes from a single declaration rather than several merged ones.
   */
  boolean hasSingleDocumentation();

  @NotNull
  JSRecordType.MemberSourceKind getSourceKind();

  /**
   * The type of the merged member, as the merged declarations give it.
   */
  @Nullable
  JSType getJSType();
}
