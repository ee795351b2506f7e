/*
 * Narrows a variable's type at an assignment or declaration, as one link in a chain of type
 * operations. The constructor reads the PSI once and stores flags, the initializer's operation
 * type and its null/undefined decorators, so later applications never touch the PSI again.
 * applyWithoutCache tries these cases in order: read-write widening, falling back to the previous
 * operation, evolving-array typing, and finally narrowing the declared type by the assigned type.
 * Decorator inference uses the initializer's decorators whenever an initializer or destructuring
 * assignment exists, and otherwise defers to the previous operation.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNarrowTypeByAssignmentOperation extends JSCacheableTypeOperation {
    /**
     * Earlier operation in the chain; its result is used whenever this assignment yields no better
     * type.
     */
    @NotNull private final JSTypeOperation myPrev;
    @NotNull private final Set<JSDecoratedType.TypeDecoration> myInitializerDecorators;
    @Nullable private final JSType myInitializerExpressionType;
    private final boolean myForInStatement;
    /**
     * Also true at any declaration place, so in auto-array mode a declaration always starts an
     * evolving array with element type never.
     */
    private final boolean myIsEmptyArray;
    private final boolean myHasInitializer;
    private final boolean myDeclarationPlace;
    private final boolean myReadWrite;

    public TypeScriptNarrowTypeByAssignmentOperation(@NotNull JSTypeOperation prev, @NotNull PsiElement element, @NotNull ReadWriteAccessDetector.Access access, @Nullable JSExpression initializer, boolean declarationPlace) {
        myPrev = prev;
        myReadWrite = access == ReadWriteAccessDetector.Access.ReadWrite;
        myInitializerDecorators = getInitializerDecorators(element, initializer);
        myInitializerExpressionType = getInitializerExpressionType(element, initializer);
        myForInStatement = element instanceof JSForInStatement;
        // A destructuring assignment counts as an initializer even with a null initializer, so
        // inferTypeDecoratorsImpl then returns the empty decorator set instead of asking myPrev.
        myHasInitializer = initializer != null || JSDestructuringUtil.hasDestructuringAssignment(element);
        myDeclarationPlace = declarationPlace;
        // Must run after myDeclarationPlace is assigned, because it reads that field.
        myIsEmptyArray = myDeclarationPlace || JSTypeGuardUtil.isEmptyArrayExpression(initializer);
    }

    @Nullable
    private static JSType getInitializerExpressionType(@NotNull PsiElement element, @Nullable JSExpression initializer) {
        // a for-in/for-of loop variable takes its type from the iterated collection
        if (initializer == null && element instanceof JSForInStatement) {
            JSExpression collectionExpression = ((JSForInStatement)element).getCollectionExpression();
            return collectionExpression == null ? null : JSTypeGuardUtil.getOperationType(collectionExpression);
        }

        return initializer == null ? null : JSTypeGuardUtil.getOperationType(initializer);
    }

    @NotNull
    public static Set<JSDecoratedType.TypeDecoration> getInitializerDecorators(@NotNull PsiElement element, @Nullable JSExpression initializer) {
        // Checked before the literal tests, so inside a destructuring context even a null or
        // undefined initializer gives no decorators.
        if (JSDestructuringUtil.isDestructuring(element.getContext())) {
            return Collections.emptySet();
        }

        if (initializer == null) {
            return Collections.emptySet();
        }

        boolean isUndefined = JSSymbolUtil.isUndefinedExpression(initializer);
        if (isUndefined) {
            return EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_UNDEFINED);
        }

        boolean isNull = JSSymbolUtil.isNullLiteral(initializer);

        if (isNull) {
            return EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_NULL);
        }

        // Literals get NOTNULL_UNDEFINED_PRIMITIVE, while function, object, array and class
        // expressions get NOTNULL_NOTUNDEFINED; any other expression, such as a call, gives no
        // decorators.
        if (isNonEmptyExpression(initializer)) {
            if (initializer instanceof JSLiteralExpression) {
                return JSTypeGuardChecker.NOTNULL_UNDEFINED_PRIMITIVE;
            }

            return JSTypeGuardChecker.NOTNULL_NOTUNDEFINED;
        }

        return Collections.emptySet();
    }

    @Override
    @NotNull
    protected JSType applyWithoutCache(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {

        // A read-write access keeps the previous type but widens literal types to their base, so a
        // literal type 1 becomes number.
        if (myReadWrite) {
            return JSTypeGuardUtil.getBaseTypeOfLiteralType(myPrev.apply(context, type));
        }

        // No initializer type means there was no initializer, or a loop without a collection
        // expression, so there is nothing to narrow by.
        if (myInitializerExpressionType == null) {
            return  myPrev.apply(context, type);
        }

        // In auto-array mode, a declaration or empty-array initializer yields an evolving array of
        // never. Otherwise the widened initializer type is used if it is assignable to the
        // declared type, and if not, a plain Array type is used. A null evaluated type falls
        // through to getAssignmentType.
        if (context.isAutoArrayType()) {
            if (myDeclarationPlace || myIsEmptyArray) {
                return context.getEvolvingArrayType(new TypeScriptNeverJSTypeImpl(context.getDefaultTypeSource()));
            }

            if (myHasInitializer) {
                JSType initializerType = evaluateInitializerType(context, myInitializerExpressionType);
                if (initializerType != null) {
                    JSType typeToUse = JSTypeGuardUtil.getBaseTypeOfLiteralType(initializerType);
                    return TypeScriptTypeRelations.isTypeAssignableTo(typeToUse, context.getDeclaredType(), context.getProcessingContext())?
                            typeToUse : JSNamedTypeFactory.createType("Array", context.getDefaultTypeSource(), JSContext.INSTANCE);
                }
            }
        }

        // Null only when getAssignmentType ends with a null declared type; then the previous
        // operation decides.
        JSType rType = getAssignmentType(context, myInitializerExpressionType);
        if (rType != null) {
            return rType;
        }

        return myPrev.apply(context, type);
    }


    @Nullable
    private JSType getAssignmentType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
        // An auto-typed variable outside its declaration simply takes the widened initializer
        // type, without consulting the declared type.
        if (context.isAutoVariableType() && !myDeclarationPlace) {
            JSType initializerType = evaluateInitializerType(context, type);

            if (initializerType != null) {
                return JSTypeGuardUtil.getBaseTypeOfLiteralType(initializerType);
            }
        }

        JSType declared = context.getDeclaredType();
        // Only a union declared type is narrowed; any other declared type is returned unchanged.
        if (declared instanceof JSUnionType) {
            JSType initializerType = evaluateInitializerType(context, type);

            if (initializerType != null) {
                return getAssignmentReducedType(context, (JSUnionType)declared, initializerType);
            }
        }

        return declared;
    }

    @Override
    @NotNull
    protected Set<JSDecoratedType.TypeDecoration> inferTypeDecoratorsImpl(@NotNull JSInferDecoratorsContext context) {
        return myHasInitializer? myInitializerDecorators : myPrev.inferTypeDecorators(context);
    }

    private static boolean isNonEmptyExpression(@Nullable JSExpression initializer) {
        return initializer instanceof JSLiteralExpression
                || initializer instanceof JSFunctionExpression
                || initializer instanceof JSObjectLiteralExpression
                || initializer instanceof JSArrayLiteralExpression
                || initializer instanceof JSClassExpression;
    }

    @Nullable
    protected JSType evaluateInitializerType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType expressionType) {
        // For a for-in/for-of variable the expanded collection type is reduced to its indexable
        // component type, the type of the values it yields.
        JSType type = context.expandOperationType(expressionType);
        if (myForInStatement) {
            return JSTypeUtils.getIndexableComponentType(type);
        }

        return type;
    }

    @NotNull
    protected JSType getAssignmentReducedType(@NotNull JSApplyTypeOperationContext context, @NotNull JSUnionType currentType, @NotNull JSType assignmentType) {
        // If the assigned type is equivalent to the whole union, the union is kept as is.
        if (TypeScriptTypeRelations.getCanonicalType(currentType).isEquivalentTo(
                TypeScriptTypeRelations.getCanonicalType(assignmentType),
                context.getProcessingContext(), true)
           ) {
            return currentType;
        }
        // An assignment of never yields never, while any narrows nothing and keeps the full union.
        if (assignmentType instanceof TypeScriptNeverJSTypeImpl) {
            return assignmentType;
        }
        if (assignmentType instanceof JSAnyType) {
            return currentType;
        }

        // Keeps each union member the assigned type may be assignable to. For example, declared
        // string | number | undefined with an assigned number keeps number. If nothing survives
        // and the result is never, the full union is returned instead.
        JSType resultType = TypeScriptTypeRelations.filterType(
                currentType,
                el -> TypeScriptTypeRelations.typeMaybeAssignableTo(assignmentType, el, context.getProcessingContext()),
                context.getContextReference());
        return resultType instanceof TypeScriptNeverJSTypeImpl ? currentType : resultType;
    }

    @Override
    public String toString() {
        // Shows the chain recursively, each operation wrapping its predecessor's text.
        return getName() + "(" + myPrev.toString() + ")";
    }
}
