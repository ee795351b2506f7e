/*
 * Models the BigInt type. Assignability first settles enum members by their value type, then
 * accepts any BigInt type, and otherwise defers to the primitive base class. The type text picks
 * the primitive or wrapper spelling, and the default value is the BigInt literal zero.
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
 * BigInt type; the primitive form shows as "bigint" and the wrapper form as "BigInt".
 */
public class JSBigIntType extends JSPrimitiveType {
  /**
   * The n suffix makes the literal a BigInt zero rather than the number zero.
   */
  private static final String DEFAULT_VALUE = "0n";

  public JSBigIntType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  public JSBigIntType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Enum members are decided here alone: the enum check's answer is returned even when it is
    // false, so such types never reach the later checks.
    if (elementType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();
      if (resolvedType.isEnumLiteral()) {
        return TypeScriptTypeRelations.checkEnumTypeForPrimitive(resolvedType, JSBigIntType.class);
      }
    }
    // The primitive flag is not looked at, so both bigint and BigInt are accepted.
    if (elementType instanceof JSBigIntType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The RESOLVED format always gives the wrapper name. For example, a primitive type prints as
    // BigInt in that format and as bigint in every other format.
    builder.append(isPrimitive() && format != TypeTextFormat.RESOLVED ? "bigint" : "BigInt");
  }

  @Override
  public @NotNull String getDefaultValue() {
    return DEFAULT_VALUE;
  }
}
