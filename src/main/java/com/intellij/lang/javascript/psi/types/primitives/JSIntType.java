/*
 * Models the int type. Assignability accepts int and uint types of either form before deferring to
 * the primitive base class. The type text depends only on the primitive flag, and the default
 * value is zero.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * The ActionScript integer type; the primitive form shows as "int" and the wrapper form as "Integer".
 * Uint values widen to it.
 */
public class JSIntType extends JSPrimitiveType {
  /**
   * Default value text, the integer zero.
   */
  private static final String DEFAULT_VALUE = "0";

  public JSIntType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  public JSIntType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // There is no enum-literal check here, unlike in the bigint and boolean types, so enum members
    // go straight to the base class.
    if (elementType instanceof JSIntType || elementType instanceof JSUintType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The format is ignored, so even RESOLVED output shows int for the primitive form.
    builder.append(isPrimitive() ? "int" : "Integer");
  }

  @Override
  public @NotNull String getDefaultValue() {
    return DEFAULT_VALUE;
  }
}
