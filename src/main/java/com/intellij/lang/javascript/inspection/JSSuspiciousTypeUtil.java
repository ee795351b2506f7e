/*
 * Helpers for the suspicious-type inspections. They pick the quick fix for a condition whose value
 * is known and test whether a TypeScript type is checked with strictNullChecks. They also replace
 * generic parameters by their constraints and compute the type that constructing a given type
 * produces.
 */
package com.intellij.lang.javascript.inspection;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.ixretro.inspectjs.confusing.PointlessBooleanExpressionJSInspection;
import com.ixretro.inspectjs.control.JSSimplifyIfStatementFix;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSuspiciousTypeUtil {

  /**
   * When the expression is exactly the condition of an if statement, the fix simplifies that
   * statement; otherwise it replaces the expression with the literal "false" or "true" according
   * to isAlwaysFalse.
   */
  public static LocalQuickFix getSimplifyFix(@NotNull JSExpression expression, boolean isAlwaysFalse) {
    PsiElement ifCandidate = expression.getParent();
    if (ifCandidate instanceof JSIfStatement && (((JSIfStatement)ifCandidate).getCondition() == expression)) {
      return new JSSimplifyIfStatementFix(isAlwaysFalse);
    }
    else {
      return new PointlessBooleanExpressionJSInspection.BooleanLiteralComparisonFix(isAlwaysFalse ? "false" : "true");
    }
  }

  /**
   * Both must hold: the type comes from TypeScript, and strictNullChecks is on in the
   * configuration that applies to context; JavaScript types return false.
   */
  public static boolean isTypeWithStrictNullability(@Nullable JSType expressionJSType, @NotNull PsiElement context) {
    if (expressionJSType == null) return false;

    // only TypeScript types with strictNullChecks enabled
    return (expressionJSType.isTypeScript() && TypeScriptConfigUtil.strictNullChecks(context));
  }

  /**
   * Null maps to a TypeScript any, and a generic parameter maps to its constraint, so `T extends
   * string` becomes string; an unconstrained parameter and every other type come back unchanged.
   */
  @NotNull
  public static JSType getGenericConstraintSelfOrAny(@Nullable JSType t) {
    if (!(t instanceof JSGenericParameterImpl)) {
      return t != null ? t : JSAnyType.get(JSTypeSource.EMPTY_TS);
    }
    JSType constraintType = ((JSGenericParameterImpl)t).getConstraintType();
    return constraintType == null ? t : constraintType;
  }

  @NotNull
  public static JSType getConstructedType(@NotNull JSType type, @Nullable JSExpression context) {
    // With no context, the type is only copied into JSContext.INSTANCE; the cast requires a
    // JSTypeImpl.
    if (context == null) {
      return ((JSTypeImpl)type).copyWithJSContext(JSContext.INSTANCE);
    }

    PsiElement parent = context.getParent();
    ES6ReferenceListImpl.ClassExpressionResolve constructorSignatureType =
      ES6ReferenceListImpl.resolveConstructorSignatures(type, parent, ContainerUtil.emptyList(), ContainerUtil.emptyList());

    // Resolution errors or an empty signature list fall through to the same copy used when no
    // context is given.
    if (!constructorSignatureType.hasError() && constructorSignatureType.constructorFunctions.size() > 0) {
      List<JSType> types = new ArrayList<>(constructorSignatureType.constructorFunctions.size());

      for (JSType cType : constructorSignatureType.constructorFunctions) {
        // Only TypeScript function signatures with a non-null return type contribute.
        if (cType instanceof TypeScriptJSFunctionTypeImpl) {
          JSType retType = ((TypeScriptJSFunctionTypeImpl)cType).getReturnType();
          if (retType != null) types.add(retType);
        }
      }

      // One return type is returned as is; several are joined into a composite type sourced from
      // context and optimized, and none falls through to the copy.
      if (types.size() == 1) {
        return types.get(0);
      }
      else if (types.size() > 0) {
        return
          JSCompositeTypeImpl.optimizeTypeIfComposite(new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(context, true), types));
      }
    }

    return ((JSTypeImpl)type).copyWithJSContext(JSContext.INSTANCE);
  }
}
