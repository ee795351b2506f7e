/*
 * Models the Object type: it names itself "Object", offers an empty object literal as its default
 * value, and accepts nearly every type as assignable, refusing null, undefined and void only for a
 * strict TypeScript source.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * The Object type. Outside TypeScript any non-primitive value is assignable to it.
 */
public class JSObjectType extends JSSpecialNamedTypeImpl {

  public JSObjectType(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  public JSObjectType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Every value is an Object, except that strict TypeScript keeps null, undefined and void out.
    if (elementType instanceof JSNullType || elementType instanceof JSUndefinedType || elementType instanceof JSVoidType) {
      return !(isTypeScript() && isSourceStrict());
    }
    // Any other type, primitives such as number or string included, is accepted here without
    // consulting the base class.
    return true;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The text is the same for every format.
    builder.append("Object");
  }

  @Override
  public @NotNull String getDefaultValue() {
    // Source text of an empty object literal.
    return "{}";
  }
}
