/*
 * Models the boolean type. Assignability first settles enum members by their value type, then
 * accepts any boolean type, and otherwise defers to the primitive base class. The type text picks
 * boolean or Boolean, and the default value is false.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Boolean type; the primitive form shows as "boolean" and the wrapper form as "Boolean".
 */
public class JSBooleanType extends JSPrimitiveType {
  /**
   * Literal text of the default boolean value.
   */
  private static final String DEFAULT_VALUE = "false";

  public JSBooleanType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  public JSBooleanType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (elementType instanceof JSResolvableType) {
      // The element is resolved before the enum test, and for an enum literal the enum check's
      // result is final, even when it is false.
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();
      // An enum member is accepted when its value type is boolean.
      if (resolvedType.isEnumLiteral()) {
        return TypeScriptTypeRelations.checkEnumTypeForPrimitive(resolvedType, JSBooleanType.class);
      }
    }
    // The primitive flag is not looked at, so both boolean and Boolean are accepted.
    if (elementType instanceof JSBooleanType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The lowercase name needs all three conditions: a primitive type, isEcma false, and a format
    // other than RESOLVED. For example, a primitive ECMA type still prints as Boolean.
    builder.append(isPrimitive() && !isEcma() && format != TypeTextFormat.RESOLVED ? "boolean" : "Boolean");
  }

  @Override
  public @NotNull String getDefaultValue() {
    return DEFAULT_VALUE;
  }
}
