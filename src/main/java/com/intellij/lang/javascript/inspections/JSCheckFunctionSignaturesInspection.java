/*
 * Checks JavaScript calls against the signatures of the functions they call, and checks that a
 * function overriding others keeps a compatible parameter list, parameter types and return type.
 * The visitor made by createVisitor resolves each call's callee and passes it to the signature
 * checker obtained for the call's element. For a new-expression over an array literal, it checks
 * each element against the declared element type. Function declarations and function expressions
 * go through checkSignatureMatchesOverridden, which compares them with their nearest overridden
 * members. All findings go to the ProblemsHolder captured by the visitor. The myCheckGuessedTypes
 * option decides whether functions without an explicitly declared signature are checked as well.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.JSFunctionSignatureChecker;
import com.intellij.lang.javascript.validation.JSTypeChecker;
import com.intellij.lang.javascript.validation.fixes.ChangeJSDocTypeFix;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ProcessingContext;

import java.util.Collection;
import java.util.Objects;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCheckFunctionSignaturesInspection extends JSInspection {
  public static final String SHORT_NAME = calcShortNameFromClass(JSCheckFunctionSignaturesInspection.class);

  /**
   * The options panel binds its checkbox to this field by the name string "myCheckGuessedTypes",
   * so renaming the field breaks the option. When false, calls to functions whose signature is
   * only guessed are skipped.
   */
  public boolean myCheckGuessedTypes;

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.validate.signature.inspection.name");
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @Override
  public JComponent createOptionsPanel() {
    return createSingleCheckboxOptionsPanelWithHint(JSBundle.message("js.check.function.signature.guess.optionality"),
                                                    JSBundle.message("js.check.function.signature.guess.optionality.hint"),
                                                    "myCheckGuessedTypes");
  }

  /**
   * Calls in TypeScript or Flow code are skipped. A call with no detected dialect is still
   * checked. Subclasses may override this to narrow or widen the set of checked calls.
   */
  protected boolean isAllowedToCheckCallExpression(final JSCallExpression node) {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(node);
    return dialect == null || (!dialect.isTypeScript && dialect != DialectOptionHolder.FLOW);
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSCallExpression(final JSCallExpression node) {
        if (!isAllowedToCheckCallExpression(node)) return;

        JSExpression methodExpression = node.getMethodExpression();

        // Unwrapping the parentheses lets a call such as (foo)(x) be checked the same way as
        // foo(x).
        if (methodExpression instanceof JSParenthesizedExpression) {
          methodExpression = JSUtils.unparenthesize(methodExpression);
        }

        if (methodExpression instanceof JSReferenceExpression || methodExpression instanceof JSSuperExpression) {
          PsiReference reference = methodExpression.getReference();
          if (reference == null) return;

          PsiElement resolve = reference.resolve();
          // A failed plain resolve still yields a target when the only variant was flagged as an
          // argument-type mismatch, so the checker can report the offending arguments instead of
          // dropping the call.
          if (resolve == null && reference instanceof PsiPolyVariantReference) {
            resolve = reportIncompleteAsArgumentTypesMismatch(((PsiPolyVariantReference)reference).multiResolve(false));
          }

          if (resolve == null) {
            return;
          }

          if (!resolve.isValid()) return;
          boolean checkFunction = true;
          // Without the option, the call is skipped only when the resolved target turns into a
          // JSFunction whose signature is not explicitly declared. Targets that turn into other
          // kinds of function item are still checked.
          if (!myCheckGuessedTypes) {
            final JSFunctionItem function = JSPsiImplUtils.calculatePossibleFunction(resolve, methodExpression, true);
            if (function instanceof JSFunction && !JSPsiImplUtils.signatureIsExplicitlyDeclared(function)) {
              checkFunction = false;
            }
          }
          if (checkFunction) {
            getFunctionSignatureChecker(node).checkFunction(node, resolve);
          }
        } else if (methodExpression instanceof JSFunctionExpression &&
                   (myCheckGuessedTypes || JSPsiImplUtils.signatureIsExplicitlyDeclared(((JSFunctionExpression)methodExpression)))
        ) {
          getFunctionSignatureChecker(node).checkFunction(node, methodExpression);
        }
        else if (methodExpression instanceof JSArrayLiteralExpression && node instanceof JSNewExpression) {
          PsiElement arrayInitializingType = ((JSNewExpression)node).getArrayInitializingType();

          if (arrayInitializingType != null) {
            String typeName = JSImportHandlingUtil.resolveTypeName(arrayInitializingType.getText(), node);
            ((JSArrayLiteralExpression)methodExpression).getExpressionStream().filter(Objects::nonNull).forEach((expr) -> getTypeChecker(expr, holder).checkExpressionIsAssignableToTypeAndReportError(expr, typeName, "javascript.vector.literal.element.type.mismatch", null, true));
          }
        }
      }

      @NotNull
      private JSFunctionSignatureChecker getFunctionSignatureChecker(@NotNull final PsiElement context) {
        return JSAnalysisHandlersFactory.forElement(context).getFunctionSignatureChecker(holder);
      }

      @Override
      public void visitJSFunctionExpression(final JSFunctionExpression node) {
        checkSignatureMatchesOverridden(node);
      }

      @Override
      public void visitJSFunctionDeclaration(final JSFunction node) {
        checkSignatureMatchesOverridden(node);
      }

      // Runs only where DialectDetector.isJavaScript holds. A function with no overridden members
      // produces no problems.
      private void checkSignatureMatchesOverridden(final JSFunction function) {
        if (!DialectDetector.isJavaScript(function)) {
          return;
        }
        final Collection<JSPsiElementBase> members = JSInheritanceUtil.findNearestOverriddenMembers(function, true);
        if (members.isEmpty()) return;

        final JSParameterListElement[] parameters = function.getParameters();

        // With exactly one overridden member, mismatches are reported at the parameter list, at
        // each parameter or at the return type. With several members, nothing is reported in
        // place, and a single generic problem on the name appears only if none of them is
        // compatible.
        if (members.size() == 1) { // only 1 override found, show err in place
          final JSFunctionItem overridden = JSPsiImplUtils.calculatePossibleFunction(members.iterator().next(), null, false);
          if (overridden == null) return;
          checkCompatibleSignature(function, parameters, overridden, true);
        }
        else {
          for (JSPsiElementBase member : members) {
            final JSFunctionItem overridden = JSPsiImplUtils.calculatePossibleFunction(member, null, false);
            if (overridden == null) continue;
            // The first compatible overridden member ends the check with no report. Members that
            // do not resolve to a function item are ignored here.
            if (checkCompatibleSignature(function, parameters, overridden, false)) return; // we have one compatible method
          }

          final PsiElement nameIdentifier = function.getNameIdentifier();

          holder.registerProblem(
            nameIdentifier != null? nameIdentifier: function,
            JSBundle.message("javascript.validation.message.function.override.incompatible.signature.generic"),
            LocalQuickFix.EMPTY_ARRAY
          );
        }
      }

      // Returns true when the function's signature is compatible with the overridden one, and
      // reports problems only when reportProblems is set. It does not stop at the first parameter
      // mismatch, so every incompatible parameter and the return type can be reported in one pass.
      private boolean checkCompatibleSignature(final JSFunction function,
                                               final JSParameterListElement[] parameters,
                                               final JSFunctionItem overridden,
                                               final boolean reportProblems) {
        final PsiFile file = overridden.getContainingFile();
        // Signatures from predefined library files, and overridden signatures that were only
        // guessed, always count as compatible.
        if (file instanceof JSFile && ((JSFile)file).isPredefined()) {
          return true;
        }

        if (!JSPsiImplUtils.signatureIsExplicitlyDeclared(overridden)) return true;
        final ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(overridden);
        final JSParameterItem[] overriddenParameters = overridden.getParameters();

        // A count difference, for example two overridden parameters against one, fails at once
        // without comparing any types. It is reported on the parameter list, when the function has
        // one.
        if (overriddenParameters.length != parameters.length) {
          if (reportProblems) {
            final String expectedSignature = JSFormatUtil.buildFunctionSignaturePresentation(overridden);
            final JSParameterList parameterList = function.getParameterList();

            if (parameterList != null) {
              holder.registerProblem(
                parameterList,
                JSBundle.message("javascript.validation.message.function.override.incompatible.signature", expectedSignature),
                LocalQuickFix.EMPTY_ARRAY
              );
            }
          }
          return false;
        }

        boolean result = true;

        for (int i = 0; i < parameters.length; i++) {
          final JSType type = parameters[i].getJSType();
          final JSType overriddenType = overriddenParameters[i].getInferredType();

          // A parameter is skipped when either side's type is unknown, or when the overridden type
          // has a foreign generic parameter.
          if (type != null && overriddenType != null && !JSTypeUtils.hasForeignGenericParameter(overriddenType)) {
            if (!JSTypeUtils.areTypesCompatible(type, overriddenType, context, function)) {
              if (reportProblems) {
                final JSParameterListElement source = parameters[i];
                if (source instanceof JSNamedElement) {
                  // The JSDoc quick fix is offered if the parameter itself or the enclosing
                  // function has JSDoc. A parameter that is not a JSPsiElementBase relies on the
                  // function's JSDoc alone.
                  boolean hasJSDoc = source instanceof JSPsiElementBase ? ((JSPsiElementBase)source).hasJSDoc() || function.hasJSDoc()
                                                                        : function.hasJSDoc();
                  registerTypeMismatchProblem(hasJSDoc, (JSNamedElement)source, overriddenType);
                }
              }
              result = false;
            }
          }
        }

        final JSType overriddenReturnType = overridden.getReturnType();
        final JSType returnType = function.getReturnType();

        if (overriddenReturnType != null && returnType != null && !JSTypeUtils.hasForeignGenericParameter(overriddenReturnType)) {
          // The overridden return type must accept the overriding one, so an override may return a
          // narrower type, but not a wider or unrelated one.
          if (!overriddenReturnType.isDirectlyAssignableType(returnType, context)) {
            if (reportProblems) {
              registerTypeMismatchProblem(function.hasJSDoc(), function, overriddenReturnType);
            }
            result = false;
          }
        }
        return result;
      }

      // The same message key is used for both parameter and return type mismatches, and the
      // message names the overridden type in presentable form. A ChangeJSDocTypeFix toward that
      // type is offered only when JSDoc exists. The problem is anchored on the name identifier, or
      // on the whole element if it has no name.
      private void registerTypeMismatchProblem(final boolean hasJSDoc, @NotNull final JSNamedElement typedElement, @NotNull final JSType overriddenType) {
        final String typeText = overriddenType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
        final String message = JSBundle.message("javascript.validation.message.function.method.invalid.overridden.parameter.type", typeText);
        final LocalQuickFix[] fixes = hasJSDoc ? new LocalQuickFix[] {
                                                  new ChangeJSDocTypeFix(typedElement, overriddenType)
                                                }
                                               : LocalQuickFix.EMPTY_ARRAY;

        final PsiElement nameIdentifier = typedElement.getNameIdentifier();

        holder.registerProblem(
          nameIdentifier != null? nameIdentifier : typedElement,
          message,
          fixes
        );
      }
    };
  }

  /**
   * Yields the element of a lone JSResolveResult whose problem key is the argument-types-mismatch
   * key. An empty array, several results, or any other key give null.
   */
  @Nullable
  public static PsiElement reportIncompleteAsArgumentTypesMismatch(@NotNull ResolveResult[] resolveResults) {
    return resolveResults.length == 1 &&
           resolveResults[0] instanceof JSResolveResult &&
           ((JSResolveResult)resolveResults[0]).getResolveProblemKey() == "javascript.argument.types.mismatch" ? resolveResults[0].getElement():null;
  }

  @NotNull
  private static JSTypeChecker getTypeChecker(final PsiElement context, final ProblemsHolder holder) {
    return JSAnalysisHandlersFactory.forElement(context).getTypeChecker(holder);
  }
}
