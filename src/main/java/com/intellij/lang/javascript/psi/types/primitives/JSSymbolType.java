/*
 * Models the symbol type. Serialization, equivalence, hashing and null assignability all come from
 * JSPrimitiveType.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public class JSSymbolType extends JSPrimitiveType {

  public JSSymbolType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  public JSSymbolType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Always prints "symbol", whatever the primitive flag or the requested format.
    builder.append("symbol");
  }
}
