/*
 * Adapts the shared call-signature checking to TypeScript. Signature problems are reported as
 * errors unless the called reference resolves non-strictly, and a union type counts as callable
 * only when each member does. New-expressions get extra checks that reject creating abstract
 * classes and interfaces. The public resolve-result hook delegates to a private overload that
 * carries a set of visited elements, so import statements can be followed to what they bring in
 * without looping on cycles. Unless one of these extra checks fails, the resolve result then goes
 * on to the inherited processing.
 */
package com.intellij.lang.typescript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.validation.JSFunctionSignatureChecker;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.lang.javascript.validation.ValidateTypesUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFunctionSignatureChecker extends JSFunctionSignatureChecker {
  public TypeScriptFunctionSignatureChecker(JSTypeChecker typeChecker) {
    super(typeChecker);
  }

  @Override
  protected void registerProblem(JSCallExpression callExpression,
                                 String description,
                                 LocalQuickFix... quickFixes) {
    // ValidateTypesUtil chooses the anchor for the report from the call and its argument list.
    final PsiElement place = ValidateTypesUtil.getPlaceForSignatureProblem(callExpression, callExpression.getArgumentList());

    ProblemHighlightType problemHighlightType = ProblemHighlightType.GENERIC_ERROR;

    JSExpression methodExpression = callExpression.getMethodExpression();
    // Strict resolution can only be tested on a reference method expression. When it resolves
    // non-strictly, the problem drops to a weak warning so that a call with an uncertain target
    // isn't shown as a hard error. Any other method expression keeps GENERIC_ERROR.
    if (methodExpression instanceof JSReferenceExpression && !TypeScriptUtil.resolveIsStrict((JSReferenceExpression)methodExpression)) {
      problemHighlightType = ProblemHighlightType.WEAK_WARNING;
    }
    myTypeChecker.registerProblem(place, description, problemHighlightType, quickFixes);
  }

  @Override
  protected boolean isCallableType(boolean forNewExpression, @NotNull JSType type, PsiElement resolvedElement) {
    // For a union such as A | B, each member must be callable on its own, and the first member
    // that isn't makes the whole union non-callable. A union whose members all pass is still given
    // to the inherited check as a whole below.
    if (type instanceof JSUnionType) {
      for (JSType each : ((JSUnionType)type).getTypes()) {
        if (!isCallableType(forNewExpression, each, resolvedElement)) return false;
      }
    }
    return super.isCallableType(forNewExpression, type, resolvedElement);
  }

  @Override
  protected boolean obtainNextMatchedParams(int[] nextMatched, JSParameterItem[] parameterItems) {
    // Reports no further parameter match whatever the arguments, and leaves nextMatched untouched.
    return false;
  }

  /**
   * Runs the new-expression checks on one resolve result. processed holds the elements already
   * reached through imports in the current chain, so each one is handled once.
   */
  private boolean processMethodExpressionResolveResult(JSCallExpression callExpression,
                                                       JSReferenceExpression methodExpression,
                                                       PsiElement resolveResult,
                                                       JSType resolvedMethodExprType,
                                                       @NotNull Set<PsiElement> processed) {
    // Plain calls skip every extra check here and go straight to the inherited processing.
    if (callExpression instanceof JSNewExpression) {
      if (resolveResult instanceof TypeScriptImportStatement) {
        Collection<PsiElement> importedElements = ((TypeScriptImportStatement)resolveResult).findReferencedElements();
        for (PsiElement importedElement : importedElements) {
          // Set.add returns false for an element seen before, so each imported element is visited
          // at most once and an import cycle ends.
          if (processed.add(importedElement)) {
            boolean gotIt = processMethodExpressionResolveResult(callExpression, methodExpression,
                                                                 importedElement, resolvedMethodExprType,
                                                                 processed);
            // One failing imported element fails the whole resolve result, and the import
            // statement is then never passed to the inherited processing.
            if (!gotIt) return false;
          }
        }
      }
      else if (resolveResult instanceof TypeScriptClass) {
        // True means a problem was already reported for an abstract class or an interface, so the
        // result is rejected without any further signature checking.
        if (checkClassInstantiate(callExpression, resolveResult)) return false;
      } else {
        // Any other target is judged by its type. If the valuable type resolves to something
        // abstract, the abstract-class message is reported with the type's presentable text, but
        // processing still continues to the inherited step.
        JSType valuableType = JSTypeUtils.getValuableType(resolvedMethodExprType);
        if (valuableType instanceof JSResolvableType) {
          JSResolvedTypeInfo info = ((JSResolvableType)valuableType).resolveType();
          if (info.isAbstract()) {
            myTypeChecker.registerProblem(
              callExpression,
              JSBundle.message("typescript.validation.message.abstract.class.be.created",
                               valuableType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
              null);
          }
        }
      }
    }
    return super.processMethodExpressionResolveResult(callExpression, methodExpression, resolveResult, resolvedMethodExprType);
  }

  @Override
  protected boolean processMethodExpressionResolveResult(JSCallExpression callExpression,
                                                         JSReferenceExpression methodExpression,
                                                         PsiElement resolveResult,
                                                         JSType resolvedMethodExprType) {
    // Each top-level resolve result starts with a fresh visited set, so duplicates are only caught
    // within one chain of import following.
    return processMethodExpressionResolveResult(callExpression, methodExpression, resolveResult, resolvedMethodExprType,
                                                new HashSet<>());
  }

  /**
   * Reports a problem and returns true when the element is a JSClass that is abstract or is an
   * interface. Abstract is tested first, so an element that is both gets only the abstract
   * message. Non-class elements and ordinary classes give false.
   */
  private boolean checkClassInstantiate(JSCallExpression callExpression, PsiElement resolveResult) {
    if (resolveResult instanceof JSClass) {
      JSClass jsClass = (JSClass)resolveResult;

      if (TypeScriptPsiUtil.isAbstractElement(jsClass)) {
        myTypeChecker.registerProblem(
          callExpression,
          JSBundle.message("typescript.validation.message.abstract.class.be.created", jsClass.getName()),
          null);
        return true;
      }

      if (jsClass.isInterface()) {
        myTypeChecker.registerProblem(callExpression,
                                      JSBundle.message("javascript.interface.can.not.be.instantiated.message"),
                                      null);

        return true;
      }
    }
    return false;
  }
}
