/*
 * Models the JavaScript number type, in primitive or object form. It picks between the lowercase
 * and capitalised names when printing, and decides which types may be assigned to it. Enums are
 * resolved first, then the int, uint and number classes are accepted directly, and all other types
 * go to the base rule.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public class JSNumberType extends JSPrimitiveType {
  /**
   * Returned as the default value text for a number.
   */
  private static final String DEFAULT_VALUE = "0";

  public JSNumberType(final boolean isPrimitive, final @NotNull JSTypeSource source, final @NotNull JSTypeContext staticOrInstance) {
    super(isPrimitive, source, staticOrInstance);
  }

  public JSNumberType(final @NotNull JSTypeSource typeSource, final @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected void buildTypeTextImpl(final @NotNull TypeTextFormat format, final @NotNull JSTypeTextBuilder builder) {
    // The lowercase name is used only for a primitive, non-ECMA type outside RESOLVED format. For
    // example, a primitive type printed in RESOLVED format still gives Number.
    if (isPrimitive() && !isEcma() && format != TypeTextFormat.RESOLVED) {
      builder.append("number");
    } else {
      builder.append("Number");
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull final ProcessingContext processingContext) {
    if (elementType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();

      // A single enum member is checked through the TypeScript relation helper against the number
      // class.
      if (resolvedType.isEnumLiteral()) {
        return TypeScriptTypeRelations.checkEnumTypeForPrimitive(resolvedType, JSNumberType.class);
      }
      else if (resolvedType.isEnum()) {
        // A whole enum is turned into a union of its literal types where it has them, and a
        // one-member union is simplified by the optimize step.
        final JSType literals = JSCompositeTypeImpl.optimizeTypeIfComposite(TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType));

        // If no literal form was found, the same object comes back and the enum is accepted.
        // Otherwise the literal form is checked again through the public entry point.
        return literals == elementType || isDirectlyAssignableType(literals, processingContext);
      }
    }
    if (elementType instanceof JSIntType) {
      return true;
    }
    if (elementType instanceof JSUintType) {
      return true;
    }
    // Any instance of this class or a subclass counts as a number.
    if (elementType instanceof JSNumberType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public @NotNull String getDefaultValue() {
    return DEFAULT_VALUE;
  }
}
