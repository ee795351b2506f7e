/*
 * Models the primitive array type as a special named type that is always primitive and never
 * readonly. Assignment first accepts null, non-primitive arrays and generics built on an array.
 * When the base check gives no strict answer, named types are compared through the type helper.
 * Its generic form is an array of any in the source's language.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;

public class JSPrimitiveArrayType extends JSSpecialNamedTypeImpl implements JSArrayType {

  public JSPrimitiveArrayType(final @NotNull JSTypeSource source, final @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  public JSPrimitiveArrayType(final @NotNull JSTypeSource typeSource, final @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(final @NotNull JSType elementType, final @NotNull ProcessingContext processingContext) {
    // Null may be assigned to a primitive array.
    if (elementType instanceof JSNullType) {
      return true;
    }
    else if (elementType instanceof JSArrayType && !((JSArrayType)elementType).isPrimitive()) {
      return true;
    }
    else if (elementType instanceof JSGenericTypeImpl) {
      final JSType type = ((JSGenericTypeImpl)elementType).getType();

      // A generic such as an array of some element type is accepted when its base type is itself
      // an array type.
      if (type instanceof JSArrayType) {
        return true;
      }
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  @SuppressWarnings("ConstantConditions")
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @NotNull ProcessingContext context) {
    final JSTypeCastUtil.AssignableResult assignableResult = super.isDirectlyAssignableTypeCommon(elementType, context);
    // A strict answer from the base check is final, and the named-type comparisons below only
    // refine a non-strict one.
    if (assignableResult.isStrict()) return assignableResult;

    if (elementType instanceof JSGenericTypeImpl) {
      final JSType type = ((JSGenericTypeImpl)elementType).getType();
      if (type instanceof JSNamedType) {
        // For a generic with a named base, the base alone is compared and the element arguments
        // are ignored.
        return JSTypeCastUtil.toStrictAssignable(getTypeHelper()
                                          .areNamedTypesAssignable(this, (JSNamedType)type, context));
      }
    }

    if (elementType instanceof JSTypeImpl) {
      // A type named IArguments is accepted at once, without the helper comparison. Any other type
      // here is handled as a named type and compared by the helper.
      if (JSNamedType.isNamedTypeWithName(elementType, "IArguments")) return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
      return JSTypeCastUtil
        .toStrictAssignable(getTypeHelper().areNamedTypesAssignable(this, (JSNamedType)elementType, context));
    }

    // Other types keep the non-strict result from the base check.
    return assignableResult;
  }

  @Override
  public @NotNull JSGenericTypeImpl asGenericType() {
    // The element type is any in the source's language, and the readonly flag is passed through
    // from isReadonly, which is always false here.
    return JSArrayType.GenericArrayBuilder.getGenericType(this, JSAnyType.getWithLanguage(getSource().getLanguage(), false), isReadonly());
  }

  @Override
  public boolean isPrimitive() {
    return true;
  }

  @Override
  public boolean isReadonly() {
    return false;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The printed text is the type name in every format.
    builder.append(getTypeName());
  }

}
