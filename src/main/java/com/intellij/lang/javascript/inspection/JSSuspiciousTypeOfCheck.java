/*
 * Flags comparisons of `typeof ref` with "string", "number", "bigint" or "boolean" when the
 * declared TypeScript type of the reference already fixes the result. checkTypeofGuard resolves
 * the reference and normalizes its type: generic parameters become their constraints and composite
 * types are optimized. It gives up on any-typed values, foreign generics and other literals.
 * validateTypeOfType then requires null and undefined to be excluded. It reports a redundant or
 * falsy guard when the whole type matches the literal, or a suspicious guard when no expanded
 * member can match. Each report carries a simplify fix from JSSuspiciousTypeUtil.
 */
package com.intellij.lang.javascript.inspection;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports typeof comparisons with "string", "number", "bigint" or "boolean" that are either always true
 * or can never match the declared type of the checked reference.
 */
public class JSSuspiciousTypeOfCheck {

  /**
   * Checks a comparison of <code>typeof foo</code> with a string literal.
   */
  static void checkTypeofGuard(@NotNull ProblemsHolder holder, @NotNull JSBinaryExpression expression,
                               @NotNull JSPrefixExpression typeOfExpr,
                               @NotNull JSLiteralExpression literal,
                               @NotNull IElementType sign,
                               @NotNull ProblemHighlightType problemHighlightType) {
    // Only references go on, because the narrowing lookup and the message text both need a
    // JSReferenceExpression.
    JSExpression target = JSTypeGuardUtil.getReferenceCandidate(typeOfExpr.getExpression());
    if (!(target instanceof JSReferenceExpression)) return;

    // A null result means the type could not be determined, and then nothing is reported.
    JSType expressionJSType = JSTypeGuardChecker.getExactType(JSResolveUtil.getExpressionJSType(target));
    if (expressionJSType == null) {
      return;
    }

    //  before any check, T extends any should be converted into any
    expressionJSType = expressionJSType.transformTypeHierarchy(JSSuspiciousTypeUtil::getGenericConstraintSelfOrAny);

    // avoid deep hierarchy or special processing here
    expressionJSType = JSCompositeTypeImpl.optimizeTypeIfComposite(expressionJSType);

    // An any-typed value can hold anything, so neither report could be justified; a null type was
    // already turned into any by the transform above.
    if (JSTypeUtils.isAnyType(expressionJSType) || JSTypeUtils.hasForeignGenericParameter(expressionJSType)) return;

    String value = literal.getStringValue();
    // getStringValue can be null for a non-string literal; literals such as "object" or "function"
    // are not checked.
    if (!isLiteralValue(value)) return;

    validateTypeOfType(holder, expression, expressionJSType, value, literal, (JSReferenceExpression)target, sign, problemHighlightType);
  }

  /**
   * Precondition: value is one of the four literals accepted by isLiteralValue.
   */
  private static void validateTypeOfType(@NotNull ProblemsHolder holder,
                                         @NotNull JSBinaryExpression expression,
                                         @NotNull JSType expressionJSType,
                                         @NotNull String value,
                                         @NotNull JSLiteralExpression literal,
                                         @NotNull JSReferenceExpression target,
                                         @NotNull IElementType sign,
                                         @NotNull ProblemHighlightType problemHighlightType) {
    // Narrowing decorations at the reference site are used only for narrowable references;
    // otherwise the set is empty and only the strictNullChecks test can pass.
    Set<JSDecoratedType.TypeDecoration> decorators =
      JSTypeGuardChecker.isNarrowableReference(target)
      ? JSTypeGuardChecker.getDecoratorsForExpression(target)
      : Collections.emptySet();
    // Without this, a string-typed value could still be null or undefined, whose typeof is not
    // "string", so neither report would hold.
    boolean isStrictNotNull =
      decorators.containsAll(JSTypeGuardChecker.NOTNULL_UNDEFINED_PRIMITIVE) ||
      JSSuspiciousTypeUtil.isTypeWithStrictNullability(expressionJSType, literal);

    if (!isStrictNotNull || JSTypeUtils.isAnyType(expressionJSType)) return;

    // Every sign other than !== and != counts as positive, so === and == are handled alike.
    boolean isNegative = sign == JSTokenTypes.NEQEQ || sign == JSTokenTypes.NE;
    // A fully matching type makes the positive check always true and the negative one always
    // false; with `typeof s !== "string"` and s: string, isNegative is true, so the falsy message
    // is used and the fix receives isAlwaysFalse = true.
    if (isRedundantTypeOf(expressionJSType, value)) {
      holder.registerProblem(expression,
                             JSBundle.message(isNegative
                                              ? "javascript.falsy.typeof.guard"
                                              : "javascript.redundant.typeof.guard", target.getReferenceName(), value),
                             problemHighlightType, JSSuspiciousTypeUtil.getSimplifyFix(expression, isNegative));
    }
    else {
      // Ref lets the lambda record whether any expanded member could produce value.
      Ref<Boolean> hadOurType = Ref.create(false);
      // Every path of the callback returns true, so processing continues over all members of the
      // expanded type.
      JSTypeUtils.processExpandedType(t -> {
        switch (value) {
          case "string" -> {
            if (t instanceof JSStringType) hadOurType.set(true);

            if (t instanceof JSResolvableType) {
              JSResolvedTypeInfo info = ((JSResolvableType) t).resolveType();
              // For "string", an enum literal counts only when its field has a string constant
              // value; numeric enum literals do not set the flag.
              if (info.isEnumLiteral()) {
                TypeScriptEnumField field = info.getDeclarationOfType(TypeScriptEnumField.class);
                if (field != null) {
                  EnumConstantValue constantValue = field.getConstantValue();
                  if (constantValue.getStringValue()  != null) {
                    hadOurType.set(true);
                    return true;
                  }
                }
              }
            }
            return true;
          }
          case "number" -> {
            if (t instanceof JSNumberType) hadOurType.set(true);

            if (t instanceof JSResolvableType) {
              JSResolvedTypeInfo info = ((JSResolvableType) t).resolveType();
              // For "number", any enum type counts as a possible match, whatever its members'
              // values.
              if (info.isEnum()) {
                hadOurType.set(true);
                return true;
              }
              if (info.isEnumLiteral()) {
                TypeScriptEnumField field = info.getDeclarationOfType(TypeScriptEnumField.class);
                if (field != null) {
                  EnumConstantValue constantValue = field.getConstantValue();
                  if (constantValue.getNumericValue() != null) {
                    hadOurType.set(true);
                    return true;
                  }
                }
              }

            }
            return true;
          }
          case "boolean" -> {
            // handled by the JSBooleanType check below
          }
          case "bigint" -> {
            if (t instanceof JSBigIntType) hadOurType.set(true);
            return true;
          }
          // Other literal values set nothing and keep visiting.
          default -> {
            return true;
          }
        }

        // Only the "boolean" case falls out of the switch to here, because every other case
        // returns first.
        if (t instanceof JSBooleanType) {
          hadOurType.set(true);
        }

        return true;
      }, expressionJSType, false, true, true);

      // No member can yield value, so the positive check is always false; for `typeof n ===
      // "string"` with n: number, the fix gets isAlwaysFalse = !isNegative = true.
      if (!hadOurType.get()) {
        holder.registerProblem(
          expression, JSBundle.message("javascript.suspicious.typeof.guard", target.getReferenceName(), value),
          problemHighlightType, JSSuspiciousTypeUtil.getSimplifyFix(expression, !isNegative));
      }
    }
  }

  /**
   * Null, from a non-string literal, is rejected along with every literal other than the four
   * primitive names.
   */
  private static boolean isLiteralValue(@Nullable String value) {
    if (value == null) return false;

    return (
      "string".equals(value) ||
      "number".equals(value) ||
      "bigint".equals(value) ||
      "boolean".equals(value)
    );
  }

  /**
   * True for a direct instance or a union whose members are all instances; a union with no members
   * also passes, since allMatch on an empty stream is true, and other composite types fail.
   */
  private static boolean isTypeOrUnionOf(@Nullable JSType expressionJSType, @NotNull Class<? extends JSType> expectedType) {
    if (expressionJSType == null) return false;

    if (expectedType.isInstance(expressionJSType)) return true;

    return expressionJSType instanceof JSUnionType
           && ((JSUnionType)expressionJSType).getTypes().stream().allMatch((t) -> expectedType.isInstance(t));
  }

  /**
   * Decorations are stripped first so that a decorated string type still matches JSStringType; a
   * literal not in the switch returns false.
   */
  private static boolean isRedundantTypeOf(@Nullable JSType expressionJSType, @NotNull String value) {
    expressionJSType = JSTypeUtils.unwrapDecorations(expressionJSType);

    switch (value) {
      case "string" -> {
        return isTypeOrUnionOf(expressionJSType, JSStringType.class);
      }
      case "number" -> {
        return isTypeOrUnionOf(expressionJSType, JSNumberType.class);
      }
      case "bigint" -> {
        return isTypeOrUnionOf(expressionJSType, JSBigIntType.class);
      }
      case "boolean" -> {
        return isTypeOrUnionOf(expressionJSType, JSBooleanType.class);
      }
    }

    return false;
  }
}
