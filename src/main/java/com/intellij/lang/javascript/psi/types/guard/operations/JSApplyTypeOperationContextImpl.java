/*
 * Holds the per-reference state that type-guard operations use while narrowing the type of a
 * JavaScript or TypeScript reference expression. The constructor fixes the processing contexts,
 * the dialect, the default type source and the option flags, and the declared type is computed
 * lazily from the start type. The narrowing helpers filter union constituents by a type relation
 * or by a discriminant property's type, and fall back to an intersection when no plain answer
 * exists. Operation results are memoized per operation and input type, and array types made by
 * getEvolvingArrayType are tracked in a set owned by this instance until they are finalized.
 * Outside TypeScript, a never result is replaced by the input type.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSApplyTypeOperationContextImpl implements JSApplyTypeOperationContext {
    /**
     * Cached comparing context for reference expressions; it is used for the assignability and
     * comparability checks below.
     */
    private final @NotNull ProcessingContext myProcessingContext;
    /**
     * Separate context used only for the subtype check in getNarrowedType.
     */
    private final @NotNull ProcessingContext mySubtypingProcessingContext;
    /**
     * Computed on the first getDeclaredType call, so the Object or any fallback is built only when
     * a caller needs it.
     */
    private final @NotNull NotNullLazyValue<JSType> myDeclaredTypeProvider;
    /**
     * The start type exactly as passed in, possibly null; unlike the declared type it is never
     * replaced by a fallback.
     */
    private final @Nullable JSType myRealType;
    private final @NotNull JSExpression myReference;
    private final @NotNull JSTypeSource mySource;
    private final boolean myUseAutoVariableType;
    private final boolean myUseAutoArrayType;
    private final boolean myIsTypeScript;
    private final boolean myStrictNullCheck;

    /**
     * Array types created by getEvolvingArrayType; finalizeEvolvingArrayType removes them again,
     * except in its never-element case.
     */
    private final @NotNull Set<JSType> myEvolvingArrays = new THashSet<JSType>();
    /**
     * Two-level memo: operation, then input type, then result; both maps use the keys' equality.
     */
    private final @NotNull Map<JSTypeOperation, Map<JSType, JSType>> myCachedOperations = new THashMap<JSTypeOperation, Map<JSType, JSType>>();

    /**
     * A non-null start type yields its exact type; with no start type, a TypeScript reference in
     * auto-variable mode gets a named Object type and every other case gets any.
     */
    private static @NotNull JSType getDeclaredType(@Nullable JSType startType, boolean isTypeScript, @NotNull JSTypeSource source,
                                                   boolean useAutoVariableType) {
        if (startType != null) {
            return JSTypeGuardChecker.getExactType(startType);
        }
        return (isTypeScript && useAutoVariableType)
               ? JSNamedTypeFactory.createType("Object", source, JSContext.INSTANCE)
               : JSAnyType.get(source);
    }

    public JSApplyTypeOperationContextImpl(@NotNull JSReferenceExpression reference, @Nullable JSType startType, boolean useAutoArrayType,
                                            boolean useAutoVariableType, boolean strictNullCheck) {
        myProcessingContext = JSTypeComparingContextService.getProcessingContextWithCache(reference);
        mySubtypingProcessingContext = JSTypeComparingContextService.getSubtypingProcessingContext(reference);
        myRealType = startType;
        myReference = reference;
        myIsTypeScript = DialectDetector.isTypeScript(reference);
        // A start type that is null or any contributes no source; a fresh source is then built
        // from the reference and dialect, and it becomes the default for types created later.
        mySource = startType != null && !(startType instanceof JSAnyType)
                   ? startType.getSource()
                   : JSTypeSourceFactory.createTypeSource(myReference, myIsTypeScript);

        myUseAutoVariableType = useAutoVariableType;
        myUseAutoArrayType = useAutoArrayType;
        myStrictNullCheck = strictNullCheck;
        // The lambda reads mySource, which is already assigned above, so it gets the final default
        // source.
        myDeclaredTypeProvider = NotNullLazyValue.createValue(
                () -> getDeclaredType(startType, myIsTypeScript, mySource, useAutoVariableType));
    }

    @Override
    public @NotNull ProcessingContext getProcessingContext() {
        return myProcessingContext;
    }

    @Override
    public @NotNull ProcessingContext getSubtypingProcessingContext() {
        return mySubtypingProcessingContext;
    }

    @Override
    public @NotNull JSExpression getContextReference() {
        return myReference;
    }

    @Override
    public @NotNull JSType getDeclaredType() {
        return myDeclaredTypeProvider.getValue();
    }

    @Override
    public @Nullable JSType getRealType() {
        return myRealType;
    }

    /*
     * When set, a TypeScript variable without a start type is declared as Object instead of any.
     * */
    @Override
    public boolean isAutoVariableType() {
        return myUseAutoVariableType;
    }

    /**
     * Narrows {@link JSType} in {@link JSUnionType} by discriminant property
     *
     * @param type         {@link JSType} which must be narrowed
     * @param propertyName property name which acts as discriminant
     * @param convertType  converts the discriminant type into the type constituents must be comparable to
     * @return narrowed type
     */
    @Override
    public @NotNull JSType narrowTypeByDiscriminant(final @NotNull JSType type, @NotNull  String propertyName,
                                                    final @NotNull Function<JSType, JSType> convertType) {
        // Discriminant narrowing applies only to TypeScript; other dialects get the type back
        // unchanged.
        if (!myIsTypeScript) return type;
        final JSType propType = getTypeOfPropertyOfType(type, propertyName);
        final JSType narrowedPropType = propType == null ? null : convertType.fun(propType);
        // If the property is missing, or the converter gives null, there is nothing to narrow by.
        if (narrowedPropType == null) return type;
        // A never discriminant makes the whole type never in TypeScript; processNeverType hands
        // the original type back otherwise.
        if (narrowedPropType instanceof TypeScriptNeverJSTypeImpl) {
            return processNeverType(type, narrowedPropType);
        }

        // The converter returning the very same instance means no change, so filtering is skipped;
        // otherwise only constituents whose own property type is comparable to the narrowed one
        // survive, e.g. for {kind:"a"} | {kind:"b"} narrowed to "a", just the first remains.
        final JSType result = propType == narrowedPropType
                        ? type
                        : TypeScriptTypeRelations.filterType(
                            type, el ->
                                     TypeScriptTypeRelations.isTypeComparableTo(getTypeOfPropertyOfType(el, propertyName), narrowedPropType,
                                                                                getProcessingContext()), getContextReference());
        return processNeverType(type, result);
    }

    @Override
    public @Nullable JSType expandOperationType(@NotNull JSType type) {
        // A typeof type whose expression is this reference or one of its ancestors gives null, so
        // it is not expanded in terms of the reference being narrowed.
        if (type instanceof JSPsiBasedTypeOfType) {
            final PsiElement expression = ((JSPsiBasedTypeOfType)type).getElement();
            if (PsiTreeUtil.isAncestor(expression, myReference, false)) return null;
        }
        return JSTypeGuardChecker.getExactType(type);
    }

    @Override
    public @Nullable JSType getCachedResult(@NotNull JSTypeOperation operation, @NotNull JSType type) {
        // Null means either that the operation has no entries yet or that this input type was not
        // cached for it.
        final Map<JSType, JSType> cacheValue = myCachedOperations.get(operation);
        return cacheValue == null ? null : cacheValue.get(type);
    }

    @Override
    public void putCacheResult(@NotNull JSTypeOperation operation, @NotNull JSType type, @NotNull JSType resultType) {
        // The inner map is created on first use; a second put for the same operation and type
        // overwrites the earlier result.
        final Map<JSType, JSType> result = myCachedOperations.computeIfAbsent(operation, key -> new THashMap<JSType, JSType>());
        result.put(type, resultType);
    }

    @Override
    public @NotNull JSTypeSource getDefaultTypeSource() {
        return mySource;
    }

    @Override
    public boolean strictNullChecks() {
        return myStrictNullCheck;
    }

    @Override
    public boolean isAutoArrayType() {
        return myUseAutoArrayType;
    }

    @Override
    public @NotNull JSType getNarrowedType(@NotNull JSType type, @NotNull JSType candidate, boolean assumeTrue,
                                           final JSTypeGuardChecker.@NotNull TypeRelation relation) {
        // For the false branch, every constituent related to the candidate is removed and the rest
        // are kept.
        if (!assumeTrue) {
            return TypeScriptTypeRelations.filterType(type, t -> !relation.isRelated(t, candidate), myReference);
        }
        // return constituents' union type which is related to candidate
        if (JSTypeUtils.unwrapType(type) instanceof JSUnionType) {
            final JSType assignableType = TypeScriptTypeRelations.filterType(type, t -> relation.isRelated(t, candidate), myReference);
            if (!(assignableType instanceof TypeScriptNeverJSTypeImpl)) return assignableType;
        }

        // optimizations
        if (TypeScriptTypeRelations.isTypeSubtypeOf(candidate, type, mySubtypingProcessingContext)) return candidate;
        if (TypeScriptTypeRelations.isTypeAssignableTo(type, candidate, myProcessingContext)) return type;
        if (TypeScriptTypeRelations.isTypeAssignableTo(candidate, type, myProcessingContext)) return candidate;

        // lastResort
        return getIntersectionTypeWithProcessingDecorators(type, candidate);
    }

    /**
     * The intersection uses the candidate's source, not the narrowed type's.
     */
    private static @NotNull JSType getIntersectionTypeWithProcessingDecorators(@NotNull JSType type, @NotNull JSType candidate) {
        return JSIntersectionTypeImpl.getIntersectionType(ContainerUtil.immutableList(type, candidate), candidate.getSource());
    }

    @Override
    public JSType processNeverType(@Nullable JSType type, @Nullable JSType resultOrNeverType) {
        // In TypeScript the result passes through even when it is never; elsewhere a never result
        // yields the original type, e.g. JavaScript filtering string down to never returns string.
        return myIsTypeScript
               ? resultOrNeverType
               : (resultOrNeverType instanceof TypeScriptNeverJSTypeImpl ? type : resultOrNeverType);
    }

    @Override
    public boolean isEvolvingArrayType(@NotNull JSType arrayType) {
        return myEvolvingArrays.contains(arrayType);
    }

    @Override
    public @NotNull JSType getEvolvingArrayType(@NotNull JSType parameterType) {
        // Each call builds a new array type with the default source and records it as evolving, so
        // isEvolvingArrayType recognizes it afterwards.
        final JSArrayTypeImpl type = new JSArrayTypeImpl(parameterType, getDefaultTypeSource());
        myEvolvingArrays.add(type);
        return type;
    }

    /**
     * Replaces an evolving array of never with the declared type and stops tracking the array as evolving.
     */
    @Override
    public @NotNull JSType finalizeEvolvingArrayType(@NotNull JSType arrayType) {
        // Primitive arrays and non-array types are returned untouched; an array whose element type
        // is never yields the declared type instead.
        if (arrayType instanceof JSArrayType && !((JSArrayType)arrayType).isPrimitive()) {
            final JSType type = ((JSArrayType)arrayType).getType();
            if (type instanceof TypeScriptNeverJSTypeImpl) {
                return getDeclaredType();
            }
            myEvolvingArrays.remove(arrayType);
        }
        return arrayType;
    }

    /**
     * Method returns the exact type of a property, ignoring null and undefined constituents of the type.
     *
     * @param type         type to return property type from
     * @param propertyName name of the property of interest
     * @return exact type of property
     */
    public static @Nullable JSType getTypeOfPropertyOfType(@Nullable JSType type, @NotNull String propertyName) {
        // Null and undefined constituents are removed first, so for Foo | null the property is
        // looked up on Foo alone.
        if (type == null) return null;
        final JSRecordType recordType = JSCompositeTypeImpl.optimizeTypeIfComposite(type,
                                                                                    JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED)
                .asRecordType();
        final JSRecordType.PropertySignature signature = recordType.findPropertySignature(propertyName);
        // A missing property gives null; a found property gives its exact type rather than its
        // declared signature type.
        return signature == null ? null : JSTypeGuardChecker.getExactType(signature.getJSType());
    }
}
