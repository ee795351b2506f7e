/*
 * Answers TypeScript-specific type questions for the shared type helper: whether one type can be
 * assigned to another, what type to index for an expression, and which scope a named type belongs
 * to. Named-type assignability runs from a declaration check (resolve both types to PSI
 * declarations and compare identity, class inheritance and enum/number pairs), through JavaScript
 * shortcuts, down to a structural comparison of record types. Each check returns early on a
 * definite answer, and a NOT_SURE result sends the work on to the next, more general step.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.resolve.JavaScriptTypeHelper;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptTypeHelper extends JSTypeHelper {
    /**
     * Single shared instance handed out by getInstance; the private constructor keeps it the only
     * one.
     */
    private static final JSTypeHelper ourTypeHelper = new TypeScriptTypeHelper();

    private TypeScriptTypeHelper() {
    }

    public static JSTypeHelper getInstance() {
        return ourTypeHelper;
    }

    @Override
    public boolean isAssignableToNamedType(@NotNull JSTypeImpl lOpType, @NotNull JSType rOpType, @NotNull ProcessingContext processingContext) {
        // Entered when the right type is neither a function type nor a non-primitive array type.
        if (!(rOpType instanceof JSFunctionTypeImpl)
                && !(rOpType instanceof JSArrayType && !((JSArrayType)rOpType).isPrimitive())) {
            if (rOpType instanceof JSGenericTypeImpl) {
                // A generic without type arguments is compared as its bare base type; otherwise
                // the parser builds a resolved type to compare against.
                if (((JSGenericTypeImpl)rOpType).getArguments().isEmpty()) {
                    return lOpType.isDirectlyAssignableType(((JSGenericTypeImpl)rOpType).getType(), processingContext);
                }
                return lOpType.isDirectlyAssignableType(TypeScriptTypeParser.buildResolvedType(rOpType), processingContext);
            }
        } else {
            // Function and non-primitive array types are checked after substituting the left type;
            // only a strict result is final, and a non-strict one falls through to the base
            // helper.
            final JSTypeCastUtil.AssignableResult assignableResult = substituteLeftTypeAndCheckAssignable(lOpType, rOpType, processingContext);
            if (assignableResult.isStrict()) {
                return assignableResult.isAssignable();
            }
        }
        return super.isAssignableToNamedType(lOpType, rOpType, processingContext);
    }

    @Override
    public boolean areNamedTypesAssignable(
            @NotNull JSNamedType lOpType,
            @NotNull JSNamedType rOpType,
            @NotNull ProcessingContext processingContext
    ) {
        // The declaration-level check runs first, so identical declarations, subclasses and
        // enum/number pairs never reach the structural comparison.
        final JSTypeCastUtil.AssignableResult assignableResult = areNamedTypesClassAssignable(lOpType, rOpType);
        if (assignableResult.isStrict()) {
            return assignableResult.isAssignable();
        }

        // The two shortcuts below apply only to right types that come from JavaScript.
        if (rOpType.isJavaScript()) {
            // a function value fits a type that has call signatures and no properties
            if (((rOpType instanceof JSPrimitiveFunctionType) || rOpType.inheritsFunction()) && checkTypeContainsCallSignaturesWithoutProperties(lOpType.asRecordType())) {
                return true;
            }

            // Only a positive answer from the JavaScript helper ends the check; a negative one
            // still falls through to the structural comparison.
            if (JavaScriptTypeHelper.getInstance().areNamedTypesAssignable(lOpType, rOpType, processingContext)) {
                return true;
            }
        }

        // Last resort: compare the record (structural) forms of both types.
        JSRecordType rOpResolvedType = rOpType.asRecordType();
        JSRecordType lOpResolvedType = lOpType.asRecordType();

        return lOpResolvedType.isDirectlyAssignableType(rOpResolvedType, processingContext);
    }

    /**
     * A type with one call signature and zero properties gives true; any property, or no call
     * signature, gives false.
     */
    private static boolean checkTypeContainsCallSignaturesWithoutProperties(@NotNull JSRecordType type) {
        return !type.hasProperties() && !type.getCallSignatures().isEmpty();
    }

    @NotNull
    public static JSTypeCastUtil.AssignableResult areNamedTypesClassAssignable(
            @NotNull JSNamedType lOpType,
            @NotNull JSNamedType rOpType
    ) {
        Collection<? extends PsiElement> lOpElements = resolveTypeElements(lOpType);
        Collection<? extends PsiElement> rOpElements = resolveTypeElements(rOpType);
        return areNamedResolvedTypesClassAssignable(lOpType, rOpType, lOpElements, rOpElements);
    }

    @NotNull
    public static JSTypeCastUtil.AssignableResult areNamedResolvedTypesClassAssignable(@NotNull JSNamedType lOpType,
                                                                          @NotNull JSNamedType rOpType,
                                                                          Collection<? extends PsiElement> lOpElements,
                                                                          Collection<? extends PsiElement> rOpElements) {
        // If either side resolves to no declarations, nothing can be decided here and the caller
        // moves on to structural checks.
        if (lOpElements.isEmpty() || rOpElements.isEmpty()) {
            return JSTypeCastUtil.AssignableResult.NOT_SURE;
        }
        // The enum flags build up across pairs: once an enum is seen on a side, the flag stays set
        // for all later pairs.
        boolean leftEnum = false;
        boolean rightEnum = false;
        for (final PsiElement lOpElement : lOpElements) {
            // Type aliases are skipped on both sides, so a side made only of aliases leaves the
            // flags unset and ends in NOT_SURE.
            if (lOpElement instanceof TypeScriptTypeAlias) {
                continue;
            }
            for (final PsiElement rOpElement : rOpElements) {
                if (rOpElement instanceof TypeScriptTypeAlias) {
                    continue;
                }
                // Assignable when both sides resolve to the very same declaration, or when both
                // are classes and isParentClass holds with the right class first and the left
                // class second.
                if (lOpElement == rOpElement
                    || (lOpElement instanceof JSClass && rOpElement instanceof JSClass
                         && JSInheritanceUtil.isParentClass((JSClass)rOpElement, (JSClass)lOpElement, false))) {
                    return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
                }
                leftEnum = leftEnum || lOpElement instanceof TypeScriptEnum;
                rightEnum = rightEnum || rOpElement instanceof TypeScriptEnum;
                // Enums and numbers mix in either direction: if the left side resolves to an enum
                // and the right type is a JSNumberType, the result is ASSIGNABLE.
                if ((leftEnum && rOpType instanceof JSNumberType) || (rightEnum && lOpType instanceof JSNumberType)) {
                    return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
                }
            }
        }
        // Enums were seen on both sides but no pair matched, for example two different enums, so
        // the answer is a definite no.
        if (leftEnum && rightEnum) {
            return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
        }
        return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    @NotNull
    public static Collection<? extends PsiElement> resolveTypeElements(@NotNull JSNamedType jsType) {
        PsiElement sourceElement = jsType.getSource().getSourceElement();
        // For a JavaScript type whose source element is an ES6 class with the matching qualified
        // name, that class is returned directly instead of being resolved by the parser.
        if (jsType.isJavaScript()) {
            String qName = JSTypeUtils.getQualifiedNameMatchingType(jsType, false);
            if (sourceElement instanceof ES6Class && Objects.equals(((ES6Class) sourceElement).getQualifiedName(), qName)) {
                return ContainerUtil.createMaybeSingletonList(sourceElement);
            }
        }
        return TypeScriptTypeParser.resolveElementsByType(jsType);
    }

    @Nullable
    @Override
    public JSType getTypeForIndexing(@Nullable JSExpression expression, @NotNull PsiElement context) {
        JSType type = super.getTypeForIndexing(expression, context);
        // When the base helper finds no type for a non-null expression, a typeof type over the
        // expression is used instead; a null expression still gives null.
        if (type == null && expression != null) {
            type = new JSTypeofTypeImpl(expression, JSTypeSourceFactory.createTypeSource(expression, true));
        }

        return type;
    }

    @NotNull
    @Override
    public Object getScopeId(@NotNull JSNamedType type) {
        Object result;
        PsiFile scope = type.getSource().getScope();
        // A missing or invalid scope file falls back to the base scope id.
        if (scope != null && scope.isValid()) {
            TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(scope);
            // All types in files under the same tsconfig share that config file as their scope id;
            // files with no config use the base scope id.
            result = config == null ? super.getScopeId(type) : config.getConfigFile();
        } else {
            result = super.getScopeId(type);
        }
        return result;
    }
}
