package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSRecordType;

import org.jetbrains.annotations.NotNull;

/**
 * A member of a type made by merging several declarations (a union, a mapped key set).
 */
public interface TypeScriptMergedTypeImplicitElement extends TypeScriptProxyImplicitElement {
  boolean hasSingleDocumentation();

  @NotNull
  JSRecordType.MemberSourceKind getSourceKind();
}
