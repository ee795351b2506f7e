/*
 * Models the type a generator function returns. The inherited inner type holds the yielded type,
 * and this class adds an async flag and an optional type for the value given by return.
 * Serialization, copying, equivalence, hashing and child visits all cover both types. Substitution
 * resolves a target name and builds a generic instance of it from the substituted types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGeneratorReturnType extends JSFunctionReturnWrapperType {
  private final boolean myIsAsync;
  @Nullable
  private final JSType myReturnType;

  public JSGeneratorReturnType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    // Order matters: the flag and the return type follow the inherited inner type, exactly as
    // `serialize` writes them.
    myIsAsync = JSTypeSerializer.readBoolean(inputStream);
    myReturnType = JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.read(source, inputStream);
  }

  public JSGeneratorReturnType(@NotNull JSTypeSource typeSource, @Nullable JSType innerType, @Nullable JSType returnType, boolean isAsync) {
    super(typeSource, innerType);
    myIsAsync = isAsync;
    myReturnType = returnType;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myIsAsync, outputStream);
    JSTypeSerializer.NULLABLE_TYPE_SERIALIZER.write(myReturnType, outputStream);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType transformedInner = myInnerType == null ? null : childTransform.fun(myInnerType);
    JSType transformedReturn = myReturnType == null ? null : childTransform.fun(myReturnType);
    // The identity shortcut needs both children unchanged, including when both are null.
    if (transformedInner == myInnerType && transformedReturn == myReturnType) return this;
    // Built directly rather than through `createInstance`, because that path keeps the old return
    // type.
    return new JSGeneratorReturnType(getSource(), transformedInner, transformedReturn, myIsAsync);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    return super.isEquivalentToWithSameClass(type, context, allowResolve) &&
           myIsAsync == ((JSGeneratorReturnType)type).myIsAsync &&
           areEquivalent(myReturnType, ((JSGeneratorReturnType)type).myReturnType, context, allowResolve);
  }

  @Override
  protected JSType createInstance(@NotNull JSTypeSource typeSource, @Nullable JSType innerType) {
    // Keeps this return type and flag, so the base's copy paths change only the source or the
    // yielded type.
    return new JSGeneratorReturnType(typeSource, innerType, myReturnType, myIsAsync);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    super.acceptChildren(visitor);
    if (myReturnType != null) {
      myReturnType.accept(visitor);
    }
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), myIsAsync, myInnerType == null ? 0 : myInnerType.resolvedHashCode(),
                        myReturnType == null ? 0 : myReturnType.resolvedHashCode());
  }

  @Override
  protected String getPrefix() {
    return "iret";
  }

  @Override
  protected JSType doSubstitute(@Nullable JSType innerType, @NotNull JSTypeSource source, JSTypeSubstitutionContext context) {
    String typeName = getTypeName(source);
    JSType type = JSNamedTypeFactory.createType(typeName, source, JSContext.INSTANCE);
    // Both types are substituted before the branch, since either result shape needs them.
    JSType substInnerType = innerType == null ? null : context.substituteNested(innerType);
    JSType substReturnType = myReturnType == null ? null : context.substituteNested(myReturnType);
    // The `==` comparison holds because `getTypeName` only returns string literals, which are
    // interned. The iterator types take one type argument, so the yielded and returned types are
    // merged into it.
    if (typeName == "AsyncIterableIterator" || typeName == "IterableIterator") {
      return new JSGenericTypeImpl(source, type, combineObsoleteGeneratorType(source, substInnerType, substReturnType));
    }
    // Here the named type takes two arguments, so missing ones become any and the return type goes
    // through `widenLiteralTypes` first.
    if (substInnerType == null) substInnerType = JSAnyType.get(source);
    if (substReturnType == null) substReturnType = JSAnyType.get(source);

    return new JSGenericTypeImpl(source, type,
                                 Arrays.asList(substInnerType, JSTypeUtils.widenLiteralTypes(substReturnType)));
  }

  @NotNull
  private static JSType combineObsoleteGeneratorType(@NotNull JSTypeSource source, JSType substInnerType, JSType substReturnType) {
    // A missing and a void yielded type count alike. For example, void with string gives string,
    // number with a missing return type gives number, both present give their common type, and
    // neither gives any.
    boolean isSubstInnerTypeVoid = substInnerType == null || substInnerType instanceof JSVoidType;
    if (isSubstInnerTypeVoid && substReturnType == null) {
      return JSAnyType.get(source);
    }
    if (isSubstInnerTypeVoid) {
      return substReturnType;
    }
    if (substReturnType == null) {
      return substInnerType;
    }
    return JSCompositeTypeImpl.getCommonType(substInnerType, substReturnType, source, true);
  }

  @NotNull
  private String getTypeName(JSTypeSource source) {
    PsiElement sourceElement = source.getSourceElement();
    String defaultName = myIsAsync ? "AsyncIterableIterator" : "IterableIterator";
    // Without a source element nothing can be resolved, so the iterator name is used.
    if (sourceElement == null) return defaultName;
    JSTypeResolveResult result = JSImportHandler.getInstance().resolveTypeName("Generator", sourceElement);
    // Only a resolved Generator declaration with type parameters counts, so a non-generic
    // declaration of that name keeps the iterator fallback.
    if (result.hasElements() &&
        result.getElements().stream()
          .anyMatch(s -> s instanceof TypeScriptTypeParameterListOwner &&
                         ((TypeScriptTypeParameterListOwner)s).getTypeParameters().length > 0)) {
      return myIsAsync ? "AsyncGenerator" : "Generator";
    }
    return defaultName;
  }
}
