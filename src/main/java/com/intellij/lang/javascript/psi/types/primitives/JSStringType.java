/*
 * Models the string type. It accepts other string types, XML and XMLList by their type text, enum
 * literals whose value is a string, and enums whose member literals are assignable. Its printed
 * name depends on the primitive flag, the dialect and the text format.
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

public class JSStringType extends JSPrimitiveType {
  /**
   * The source text of an empty string literal: two double-quote characters.
   */
  private static final String DEFAULT_VALUE = "\"\"";

  public JSStringType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  public JSStringType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (elementType instanceof JSResolvableType) {
      // XML and XMLList are matched by their type text before any resolving is done.
      if ("XML".equals(elementType.getTypeText()) || "XMLList".equals(elementType.getTypeText())) return true;

      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();

      // A single enum member is checked for a string value. A whole enum is turned into the union
      // of its member literals, optimized, and checked again. If the conversion gives back the
      // same object, the result is false, which also prevents endless recursion.
      if (resolvedType.isEnumLiteral()) {
        return TypeScriptTypeRelations.checkEnumTypeForPrimitive(resolvedType, JSStringType.class);
      } else if (resolvedType.isEnum()) {
        final JSType literals = TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType);
        final JSType type = JSCompositeTypeImpl.optimizeTypeIfComposite(literals);
        return type != elementType && isDirectlyAssignableType(type, processingContext);
      }
    }
    // Also matches every subclass of JSStringType.
    if (elementType instanceof JSStringType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // For example, a primitive type in a non-ECMA dialect prints "string" in any format other than
    // RESOLVED. The RESOLVED format, an ECMA source or the object form prints "String".
    builder.append(isPrimitive() && !isEcma() && format != TypeTextFormat.RESOLVED ? "string" : "String");
  }

  @Override
  public @NotNull String getDefaultValue() {
    return DEFAULT_VALUE;
  }
}
