/*
 * Flags TypeScript instanceof checks in two cases. If the left operand's type already fits the
 * right operand's constructed type, the check is reported as redundant with a simplify fix. If the
 * two types share no subtype relation in either direction, it is reported as suspicious.
 * checkInstanceOfGuard exits early unless strict null checks are on and both types resolve, and it
 * runs every comparison through one subtyping context. checkInherits can veto the redundant
 * report, and it sets the flag that picks the message variant.
 */
package com.intellij.lang.javascript.inspection;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class JSSuspiciousInstanceofCheck {

  static void checkInstanceOfGuard(@NotNull ProblemsHolder holder,
                                   @NotNull JSBinaryExpression expression,
                                   @NotNull ProblemHighlightType highlightType) {
    if (!DialectDetector.isTypeScript(expression) || !TypeScriptConfigUtil.strictNullChecks(expression)) {
      return;
    }

    JSExpression lOperand = expression.getLOperand();
    JSExpression rOperand = expression.getROperand();
    if (!(lOperand instanceof JSReferenceExpression) || rOperand == null) {
      return;
    }
    // Stops when nothing but whitespace follows the left operand.
    PsiElement instanceOf = JSRefactoringUtil.skipWhitespaces(lOperand.getNextSibling(), true);
    if (instanceOf == null) {
      return;
    }

    JSType lType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(JSResolveUtil.getExpressionJSType(lOperand));
    if ((lType == null) || JSTypeUtils.isAnyType(lType)) {
      return;
    }
    // Each type in the left hierarchy is passed through getGenericConstraintSelfOrAny; a type that
    // still holds a foreign generic parameter afterwards ends the check without a report.
    lType = lType.transformTypeHierarchy(JSSuspiciousTypeUtil::getGenericConstraintSelfOrAny);
    if (JSTypeUtils.hasForeignGenericParameter(lType)) {
      return;
    }

    JSType rType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(JSResolveUtil.getExpressionJSType(rOperand));
    if (!(rType instanceof JSTypeImpl)) {
      return;
    }

    // The right side becomes the type returned by getConstructedType, with
    // genericParametersToAnyTransformer applied across its hierarchy; the presentable text in both
    // messages is of this transformed type.
    rType = JSSuspiciousTypeUtil.getConstructedType(rType, rOperand);
    rType = rType.transformTypeHierarchy(TypeScriptTypeRelations.genericParametersToAnyTransformer());

    ProcessingContext context = JSTypeComparingContextService.getSubtypingProcessingContext(expression);
    // Left already a subtype of right leads to the redundant report, unless checkInherits vetoes
    // it for the whole left type or for any member of a left union.
    if (TypeScriptTypeRelations.isTypeSubtypeOf(lType, rType, context)) {
      // Starts false; checkInherits sets it true for each pair that resolves without a veto, and a
      // true value selects the inheritor message key.
      Ref<Boolean> inheritor = Ref.create(false);
      if (checkInherits(lType, rType, inheritor)) return;
      if (lType instanceof JSUnionType) {
        for (JSType part : ((JSUnionType)lType).getTypes()) {
          if (checkInherits(part, rType, inheritor)) return;
        }
      }
      holder.registerProblem(expression, JSBundle.message(
        inheritor.get() ? "typescript.redundant.instanceof.inheritor.guard"
                        : "typescript.redundant.instanceof.guard",
        ((JSReferenceExpression)lOperand).getReferenceName(),
        rType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
                             highlightType,
                             JSSuspiciousTypeUtil.getSimplifyFix(expression, false));
    }
    else if (!TypeScriptTypeRelations.isTypeSubtypeOf(rType, lType, context)) {
      // Here neither type is a subtype of the other, but a left union still avoids the report if
      // any member is related to the right type in either direction. When right is a subtype of
      // left but not the reverse, neither branch reports anything.
      if (lType instanceof JSUnionType) {
        for (JSType part : ((JSUnionType)lType).getTypes()) {
          if (TypeScriptTypeRelations.isTypeSubtypeOf(part, rType, context) || TypeScriptTypeRelations.isTypeSubtypeOf(rType, part, context)) {
            return;
          }
        }
      }
      // Unlike the redundant report, this one carries no fix.
      holder.registerProblem(expression, JSBundle.message("typescript.suspicious.instanceof.guard",
                                                          ((JSReferenceExpression)lOperand).getReferenceName(),
                                                          rType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
                             highlightType);
    }
  }

  /**
   * Returns true, vetoing the redundant report, when both types expand to resolvable types whose
   * declarations are two different classes and JSInheritanceUtil.isParentClass(lClass, rClass) is
   * false. If either type does not expand to a JSResolvableType, it returns false and leaves the
   * flag unchanged. Otherwise it sets the flag and returns false, including when a class
   * declaration is missing or both sides resolve to the same class.
   */
  private static boolean checkInherits(@NotNull JSType lType, @NotNull JSType rType, @NotNull Ref<Boolean> inheritor) {
    JSResolvableType rResolvable = ObjectUtils.tryCast(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(rType), JSResolvableType.class);
    JSResolvableType lResolvable = ObjectUtils.tryCast(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(lType), JSResolvableType.class);
    if ((lResolvable == null) || (rResolvable == null)) {
      return false;
    }
    JSClass lClass = lResolvable.resolveType().getDeclarationOfType(JSClass.class);
    JSClass rClass = rResolvable.resolveType().getDeclarationOfType(JSClass.class);
    if ((lClass != null) && (rClass != null) && (lClass != rClass) && !JSInheritanceUtil.isParentClass(lClass, rClass)) {
      return true;
    }
    inheritor.set(true);
    return false;
  }
}
