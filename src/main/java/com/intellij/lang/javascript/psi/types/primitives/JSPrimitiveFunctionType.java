/*
 * Models the untyped built-in function type, which prints as "Function" and accepts function-like
 * values without describing any signature. Return, construct and this types are all null, and
 * there are no generic arguments. Parameters are reported as a single decorator with no type, and
 * the type is its own only function signature. Assignability is checked in a fixed order: null,
 * function types, types that inherit Function, a TypeScript recheck after substitution, records
 * with call signatures, and finally the superclass.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPrimitiveFunctionType extends JSSpecialNamedTypeImpl implements JSFunctionType {

  public JSPrimitiveFunctionType(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  public JSPrimitiveFunctionType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("Function");
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Null is accepted here without any check on whether the type is primitive.
    if (elementType instanceof JSNullType) return true;
    if (elementType instanceof JSFunctionTypeImpl) return true;
    if (elementType instanceof JSTypeImpl) {
      if (((JSTypeImpl)elementType).inheritsFunction()) {
        return true;
      }
      // In TypeScript, a type whose substitution yields a different object is checked again in its
      // substituted form. The identity test ends the recursion once substitution returns the same
      // instance.
      if (isTypeScript()) {
        JSType resolvedElementType = elementType.substitute();
        if (resolvedElementType != elementType) {
          return isDirectlyAssignableType(resolvedElementType, processingContext);
        }
      }
    }
    // A record counts as a function only if it has at least one call signature, so an object type
    // with only properties is rejected without reaching the superclass.
    if (elementType instanceof JSRecordType) {
      return !((JSRecordType)elementType).getCallSignatures().isEmpty();
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public @Nullable JSType getReturnType() {
    return null;
  }

  @Override
  public @Nullable JSType getNewType() {
    return null;
  }

  @Override
  public @NotNull List<JSParameterTypeDecorator> getParameters() {
    // A new one-element list is built on each call, holding a decorator with no parameter type.
    return Collections.singletonList(new JSParameterTypeDecoratorImpl(null, true, true, false));
  }

  @Override
  public @NotNull JSFunctionType copyWithReturnType(@NotNull JSType newReturnType) {
    // The argument is ignored and this same instance is returned, because the type has no return
    // type to replace.
    return this;
  }

  @Override
  public @Nullable JSType getThisType() {
    return null;
  }

  @Override
  public boolean hasGenericArguments() {
    return false;
  }

  @Override
  protected @NotNull Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    // The type yields itself as its single function type, whatever the value of newCallSignatures.
    return Stream.of(this);
  }
}
