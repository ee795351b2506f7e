/*
 * Turns a type name into a built-in JavaScript or TypeScript type object, and gives these special
 * named types their class lookup, assignability, hashing and qualified name. getSpecialType tries
 * lowercase primitive names first, then a JSDoc-unified spelling for wrapper and object names,
 * then names that depend on the dialect, and returns null when nothing matches. The instance
 * methods resolve a class from the resolved type text in the current scope, and mix the scope id
 * into the hash so that equal names in different scopes hash apart.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveReadonlyArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSSpecialNamedTypeImpl extends JSNamedType implements JSUtilType {
  protected JSSpecialNamedTypeImpl(@NotNull final JSTypeSource source, @NotNull final JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  protected JSSpecialNamedTypeImpl(@NotNull final JSTypeSource typeSource, @NotNull final CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  /**
   * Lowercase primitive names are matched on the raw text before any JSDoc unification, and get
   * the true flag; the capitalized wrapper names below get false, so "string" and "String" produce
   * different JSStringType instances.
   */
  @Nullable
  static JSType getSpecialType(String typeString,
                               final JSTypeSource source,
                               JSTypeContext staticOrInstance,
                               boolean isFromJSDoc) {
    switch (typeString) {
      case "string":
        return new JSStringType(true, source, staticOrInstance);
      case "number":
        return new JSNumberType(true, source, staticOrInstance);
      case "boolean":
        return new JSBooleanType(true, source, staticOrInstance);
      case "symbol":
        return new JSSymbolType(true, source, staticOrInstance);
      case "bigint":
        return new JSBigIntType(true, source, staticOrInstance);
    }

    // Only JSDoc text goes through capitalization; type text from other sources is matched exactly
    // as written.
    final String typeStringUnified = isFromJSDoc ? JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(typeString) : typeString;

    switch (typeStringUnified) {
      case "String":
        return new JSStringType(false, source, staticOrInstance);
      case "Number":
        return new JSNumberType(false, source, staticOrInstance);
      case "Boolean":
        return new JSBooleanType(false, source, staticOrInstance);
      case "BigInt":
        return new JSBigIntType(false, source, staticOrInstance);
      case "Object":
        return new JSObjectType(source, staticOrInstance);
      case "Array":
        return new JSPrimitiveArrayType(source, staticOrInstance);
      case "ReadonlyArray":
        return new JSPrimitiveReadonlyArrayType(source, staticOrInstance);
      case "unique symbol":
        return new JSUniqueSymbolTypeImpl(source, staticOrInstance, false);
      case "null":
        return new JSNullType(source);
      case "undefined":
        return new JSUndefinedType(source);
      case "void":
        return new JSVoidType(source);
    }

    // "this" is accepted as a type only in JSDoc; elsewhere it falls through and may yield null.
    if (isFromJSDoc && "this".equals(typeStringUnified)) {
      return new JSThisType(source);
    }

    if (JSCommonTypeNames.FUNCTION_CLASS_NAMES.contains(typeStringUnified)) {
      return new JSPrimitiveFunctionType(source, staticOrInstance);
    }

    // Outside TypeScript this branch always returns, so never, unknown and object below are
    // recognised only for TypeScript sources. int and Integer are matched on the raw text and uint
    // on the unified text; for example "Integer" gives JSIntType(false) and any other name gives
    // null.
    if (!source.isTypeScript()) {
      JSType primitiveType = null;
      if ("int".equals(typeString)) primitiveType = new JSIntType(true, source, staticOrInstance);
      if ("Integer".equals(typeString)) primitiveType = new JSIntType(false, source, staticOrInstance);
      if ("uint".equals(typeStringUnified)) primitiveType = new JSUintType(source, staticOrInstance);
      return primitiveType;
    }

    switch (typeStringUnified) {
      case "never":
        return new TypeScriptNeverJSTypeImpl(source);
      case "unknown":
        // Returns a shared singleton, so the given source is not kept, unlike the other cases.
        return JSUnknownType.TS_INSTANCE;
      case "object":
        return new TypeScriptObjectJSTypeImpl(source, staticOrInstance);
    }
    return null;
  }

  /**
   * Returns null for non-Ecma types. Otherwise it looks up the capitalized resolved type text in
   * this type's scope and returns the result only when it is a JSClass.
   */
  @Override
  public JSClass resolveClass() {

    if (!isEcma()) return null;

    final PsiElement clazz = JSResolveUtil.findType(
      JSDocumentationUtils.doCapitalizeCommentTypeIfNeeded(
        getResolvedTypeText()
      ),
      getScope(),
      isEcma()
    );
    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Between two special named types, assignability reduces to equivalence in the same processing
    // context.
    if (elementType instanceof JSSpecialNamedTypeImpl) return isEquivalentTo(elementType, processingContext);
    if (elementType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)elementType).resolveType();
      // An enum value is directly assignable only when this type is a number type; for an enum,
      // every other special type answers false without consulting the superclass.
      if (resolvedType.isEnum()) {
        return (this instanceof JSNumberType);
      }
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @NotNull ProcessingContext processingContext) {
    JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict result from the superclass is final; a non-strict one is replaced by the named-type
    // check when the element is a JSTypeImpl, and returned unchanged otherwise.
    if (result.isStrict()) return result;
    if (elementType instanceof JSTypeImpl) {
      return isDirectAssignableWithNamedType((JSNamedType)elementType, processingContext);
    }

    return result;
  }

  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectAssignableWithNamedType(@NotNull JSNamedType elementType,
                                                                            @NotNull ProcessingContext processingContext) {
    // Asks the type helper whether this named type and the element are assignable, then converts
    // its answer to a strict result.
    final var helper = getTypeHelper();
    final var assignableInfo =
      helper.areNamedTypesAssignable(this, elementType, processingContext);
    return JSTypeCastUtil.toStrictAssignable(assignableInfo);
  }


  @Override
  protected int resolvedHashCodeImpl() {
    // Combining the scope id with the inherited hash keeps types that share a name but come from
    // different scopes from hashing alike.
    Object id = getTypeHelper().getScopeId(this);
    return Objects.hash(id, super.resolvedHashCodeImpl());
  }

  @NotNull
  @Override
  public JSQualifiedName getQualifiedName() {
    // Built from the resolved type text, so the qualified name follows the resolved form rather
    // than the text as written.
    return JSQualifiedNameImpl.fromQualifiedName(getTypeText(TypeTextFormat.RESOLVED));
  }
}
