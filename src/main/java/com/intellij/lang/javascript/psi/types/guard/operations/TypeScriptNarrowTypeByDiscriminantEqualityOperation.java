/*
 * Narrows a union-typed value by comparing one named property, the discriminant, against an
 * expression. It holds a JSNarrowTypeByEqualityOperation rooted at JSEmptyOperation.START, so the
 * equality check runs on a property's type alone, independent of this chain.
 * context.narrowTypeByDiscriminant applies that check to the named property. The previous type and
 * the assumed branch outcome come from the conditional base class.
 */
package com.intellij.lang.javascript.psi.types.guard.operations;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.psi.tree.IElementType;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptNarrowTypeByDiscriminantEqualityOperation extends JSConditionalTypeOperationBase {
    @NotNull
    private final JSNarrowTypeByEqualityOperation myEqualityOperation;
    @NotNull
    private final String myPropertyName;

    public TypeScriptNarrowTypeByDiscriminantEqualityOperation(@NotNull JSTypeOperation prev,
                                                               @NotNull IElementType sign,
                                                               @NotNull JSExpression toCheck,
                                                               @NotNull String propertyName,
                                                               boolean assumeTrue) {
        super(prev, assumeTrue);
        myPropertyName = propertyName;
        myEqualityOperation = new JSNarrowTypeByEqualityOperation(JSEmptyOperation.START, sign, toCheck, assumeTrue);
    }

    @Override
    @NotNull
    protected final JSType applyForPrevType(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
        // If the type or declared type does not pass the discriminant check for this property, the
        // type passes through unchanged.
        if (!checkReference(context, type)) {
            return type;
        }

        return context.narrowTypeByDiscriminant(type, myPropertyName, el -> myEqualityOperation.apply(context, el));
    }

    private boolean checkReference(@NotNull JSApplyTypeOperationContext context, @NotNull JSType type) {
        return JSTypeGuardUtil.checkReferenceDiscriminantType(context, type, context.getDeclaredType(), myPropertyName);
    }

    @Override
    protected boolean checkOwnEquality(@NotNull JSTypeOperation sameTypeOperation) {
        TypeScriptNarrowTypeByDiscriminantEqualityOperation operation = (TypeScriptNarrowTypeByDiscriminantEqualityOperation)sameTypeOperation;
        return myEqualityOperation.checkOwnEquality(operation.myEqualityOperation) &&
               Objects.equals(myPropertyName, operation.myPropertyName);
    }
}
