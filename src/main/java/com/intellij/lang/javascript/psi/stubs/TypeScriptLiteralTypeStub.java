package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a literal type; it keeps the literal text.
 */
public interface TypeScriptLiteralTypeStub<T extends TypeScriptLiteralType> extends JSStubElement<T> {
  /**
   * Literal text of the type; null when none was stored.
   */
  @Nullable
  String getInnerText();
}
