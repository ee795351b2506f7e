/*
 * Describes array types and converts between them and the generic form Array<T> or
 * ReadonlyArray<T>. GenericArrayBuilder builds that generic form from an element type.
 * asArrayIfGenericType turns a generic whose base is a primitive array type with exactly one
 * argument back into an array type implementation, keeping the readonly flag. isGenericArray
 * applies the same test without converting.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSArrayType extends JSNamespace, JSUtilType {

  @NotNull
  JSGenericTypeImpl asGenericType();

  @Nullable
  default JSType getType() {
    return null;
  }

  boolean isReadonly();

  boolean isPrimitive();

  @NotNull
  @Override
  default String getDefaultValue() {
    return "[]";
  }

  @NotNull
  default String getTypeName() {
    // Readonly arrays use the ReadonlyArray name and others use Array; GenericArrayBuilder uses
    // the same two names.
    return isReadonly() ? "ReadonlyArray" : "Array";
  }

  static boolean isGenericArray(JSGenericTypeImpl genericType) {
    final JSType type = genericType.getType();
    // A generic over a primitive array type with one argument passes; one with two arguments, or
    // over a non-primitive array type, fails.
    return type instanceof JSArrayType && ((JSArrayType)type).isPrimitive() && genericType.getArguments().size() == 1;
  }

  class GenericArrayBuilder {
    @NotNull
    public static JSGenericTypeImpl getGenericType(@NotNull JSType sourceType, @NotNull JSType type, boolean isReadonly) {
      // The result reuses the source of sourceType, not the source of the element type.
      JSTypeSource typeSource = sourceType.getSource();

      return getGenericType(type, typeSource, isReadonly);
    }

    @NotNull
    private static JSGenericTypeImpl getGenericType(@NotNull JSType type, JSTypeSource typeSource, boolean isReadonly) {
      // The base is a named type in instance context, and the element type becomes its only
      // argument.
      final JSGenericTypeImpl resultType = new JSGenericTypeImpl(typeSource, JSNamedTypeFactory.createType(
        isReadonly ? "ReadonlyArray" : "Array", typeSource, JSContext.INSTANCE
      ), type);

      return resultType;
    }

    @Contract("!null -> !null")
    public static JSType asArrayIfGenericType(@Nullable JSType type) {
      // Null and non-generic types come back unchanged.
      if (!(type instanceof JSGenericTypeImpl)) return type;
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      final JSType enclosedType = genericType.getType();
      if (enclosedType instanceof JSArrayType && ((JSArrayType)enclosedType).isPrimitive() && genericType.getArguments().size() == 1) {
        // The single argument becomes the element type and the generic's source is kept; for
        // example, a generic over a readonly primitive array type with argument number becomes a
        // JSReadonlyArrayTypeImpl of number.
        return ((JSArrayType)enclosedType).isReadonly()
               ? new JSReadonlyArrayTypeImpl(genericType.getArguments().get(0), type.getSource())
               : new JSArrayTypeImpl(genericType.getArguments().get(0), type.getSource());
      }
      return type;
    }
  }
}
