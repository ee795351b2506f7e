/*
 * An array type that behaves exactly like JSPrimitiveArrayType except that it reports itself as
 * readonly. Both constructors only delegate, so serialization and type text come from the parent.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public class JSPrimitiveReadonlyArrayType extends JSPrimitiveArrayType {
  public JSPrimitiveReadonlyArrayType(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  public JSPrimitiveReadonlyArrayType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  public boolean isReadonly() {
    return true;
  }
}
