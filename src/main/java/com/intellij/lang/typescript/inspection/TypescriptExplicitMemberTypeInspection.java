/*
 * Reports TypeScript declarations whose type annotation is either missing or, when explicit types
 * are not preferred, equal to the type that would be inferred anyway. The visitor sends
 * destructuring elements, variables other than enum fields, function declarations and function
 * expressions to one shared check, each with the preference flag for its kind. That check first
 * looks at an existing annotation, reporting it as redundant or offering to remove it. When there
 * is no annotation and a type can be inferred, it offers to add one instead. Three public boolean
 * fields hold the preferences and are bound by name to checkboxes in the options panel.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.MultipleCheckboxOptionsPanel;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSExoticStringLiteralType;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSUniqueSymbolTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.types.TypeFromUsageDetector;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypescriptExplicitMemberTypeInspection extends JSInspection implements CleanupLocalInspectionTool {

  public static final String SHORT_NAME = "TypescriptExplicitMemberType";

  public static final boolean PREFER_EXPLICIT_VAR_TYPES_DEFAULT = false;
  public static final boolean PREFER_EXPLICIT_RETURN_TYPES_DEFAULT = true;
  public static final boolean PREFER_EXPLICIT_RETURN_TYPES_EXPRESSIONS_DEFAULT = false;

  public boolean myPreferExplicitLocalVariableTypes;
  public boolean myPreferExplicitReturnTypes;
  public boolean myPreferExplicitReturnTypesForFunctionExpressions;

  /**
   * Defaults: local variable types are not preferred, return types of function declarations are,
   * and return types of function expressions are not.
   */
  public TypescriptExplicitMemberTypeInspection() {
    this(PREFER_EXPLICIT_VAR_TYPES_DEFAULT, PREFER_EXPLICIT_RETURN_TYPES_DEFAULT, PREFER_EXPLICIT_RETURN_TYPES_EXPRESSIONS_DEFAULT);
  }

  public TypescriptExplicitMemberTypeInspection(boolean explicitVariableTypes,
                                                boolean explicitReturnTypes,
                                                boolean explicitReturnTypesExpressions
  ) {
    myPreferExplicitLocalVariableTypes = explicitVariableTypes;
    myPreferExplicitReturnTypes = explicitReturnTypes;
    myPreferExplicitReturnTypesForFunctionExpressions = explicitReturnTypesExpressions;
  }

  @Override
  public JComponent createOptionsPanel() {
    MultipleCheckboxOptionsPanel optionsPanel = new MultipleCheckboxOptionsPanel(this);
    // The second argument must match a field name exactly, because the panel reads and writes the
    // field by that name; renaming a field without updating this string breaks its checkbox.
    optionsPanel.addCheckbox(JSBundle.message("typescript.explicit.member.type.variables.option"), "myPreferExplicitLocalVariableTypes");
    optionsPanel.addCheckbox(JSBundle.message("typescript.explicit.member.type.functions.option"), "myPreferExplicitReturnTypes");
    optionsPanel.addCheckbox(JSBundle.message("typescript.explicit.member.type.function.expressions.option"), "myPreferExplicitReturnTypesForFunctionExpressions");
    return optionsPanel;
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSDestructuringElement(final JSDestructuringElement destructuringElement) {
        // A destructuring element is highlighted at its target and governed by the local variable
        // flag.
        visitNode(destructuringElement, destructuringElement.getTarget(), myPreferExplicitLocalVariableTypes);
      }

      @Override
      public void visitJSVariable(@NotNull JSVariable node) {
        if (!(node instanceof TypeScriptEnumField)) {
          visitNode(node, node.getNameIdentifier(), myPreferExplicitLocalVariableTypes);
        }
      }

      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
        visitNode(node, node.getNameIdentifier(), myPreferExplicitReturnTypes);
      }

      // For arrow functions such as `() => 1`, the `=>` token is highlighted, and for anonymous
      // `function` expressions the keyword is. A name counts only if it lies strictly inside the
      // expression.
      @Override
      public void visitJSFunctionExpression(JSFunctionExpression node) {
        PsiElement toHighlight = node.getNameIdentifier();
        if (toHighlight == null || !PsiTreeUtil.isAncestor(node, toHighlight, true)) {
          ASTNode arrowNode = JSPsiImplUtils.getFunctionArrowNode(node);
          if (arrowNode != null) {
            toHighlight = arrowNode.getPsi();
          }
          else {
            ASTNode keyword = node.getNode().findChildByType(JSTokenTypes.FUNCTION_KEYWORD);
            // If no anchor is found, the null makes the missing-annotation check return early,
            // while the redundancy check still runs.
            toHighlight = keyword != null ? keyword.getPsi() : null;
          }
        }
        visitNode(node, toHighlight, myPreferExplicitReturnTypesForFunctionExpressions);
      }

      private void visitNode(@NotNull JSElement node, PsiElement elementToHighlight, boolean preferExplicitTypes) {
        // Both checks are skipped for non-TypeScript dialects and for nodes with syntax errors.
        // They cannot both report on one node, since one needs an annotation and the other needs
        // none.
        if (!isSupportedDialect(node)) return;
        if (PsiUtilCore.hasErrorElementChild(node)) return;
        inspectForRedundantTypeDeclaration(node, preferExplicitTypes);
        inspectForMissingDeclaration(node, elementToHighlight, preferExplicitTypes);
      }

      private void inspectForMissingDeclaration(@NotNull JSElement node, @Nullable PsiElement elementToHighlight, boolean preferExplicitTypes) {
        if (elementToHighlight == null) return;
        if (TypeScriptPsiUtil.returnTypeAnnotationForbidden(node)) return;
        if (!TypescriptSpecifyTypeExplicitlyQuickFix.isAvailable(node)) return;
        final JSElement typeDeclaration = getTypeDeclarationElement(node);
        if (typeDeclaration == null) {
          JSType inferredType = getInferredType(node);
          // With no inferred type there is nothing to offer, and unique symbol types are excluded
          // as well.
          if (inferredType == null || inferredType instanceof JSUniqueSymbolTypeImpl) return;
          final ProblemHighlightType highlightType;
          if (preferExplicitTypes) {
            highlightType = ProblemHighlightType.WEAK_WARNING;
          }
          else {
            // Muted in "informative" only mode
            highlightType = ProblemHighlightType.INFORMATION;
          }
          // In batch runs, a suggestion that would only be INFORMATION level is not registered at
          // all; it appears only in the editor.
          if (holder.isOnTheFly() || preferExplicitTypes) {
            LocalQuickFix[] allFixes = new LocalQuickFix[]{new TypescriptSpecifyTypeExplicitlyQuickFix()};
            // The single fix is replaced by a two-fix array, not appended to, so the single-type
            // fix is still offered first.
            if (node instanceof JSParameter &&
                TypeScriptSpecifyAllParameterTypesExplicitlyQuickFix.shouldSuggestMultiParamFix((JSParameter)node)) {
              allFixes = new LocalQuickFix[]{
                new TypescriptSpecifyTypeExplicitlyQuickFix(),
                new TypeScriptSpecifyAllParameterTypesExplicitlyQuickFix()};
            }
            holder.registerProblem(
              elementToHighlight,
              JSBundle.message("typescript.specify.type.explicitly"),
              highlightType,
              allFixes);
          }
        }
      }

      private void inspectForRedundantTypeDeclaration(@NotNull JSElement declarationOwner, boolean preferExplicitTypes) {
        final JSElement declarationElement = getTypeDeclarationElement(declarationOwner);
        if (declarationElement == null) return;
        // Redundancy is judged only when explicit types are not preferred. Otherwise any
        // annotation gets just an INFORMATION-level removal offer.
        final boolean isRedundant = !preferExplicitTypes && isRedundantDeclaration(declarationOwner);
        final LocalQuickFix[] quickFixes = {new TypescriptRemoveTypeDeclarationQuickFix()};
        final String message = JSBundle.message(
          isRedundant
          ? "typescript.redundant.declaration"
          : "typescript.remove.type.declaration"
        );
        final ProblemHighlightType highlightType;
        if (isRedundant) {
          highlightType = ProblemHighlightType.LIKE_UNUSED_SYMBOL;
        } else {
          // Muted in "informative" only mode
          highlightType = ProblemHighlightType.INFORMATION;
        }
        // Non-redundant annotations are reported only on the fly, so batch runs list only
        // redundant ones.
        if (isRedundant || holder.isOnTheFly()) {
          holder.registerProblem(declarationElement, message, highlightType, quickFixes);
        }
      }
    };
    return visitor;
  }

  private static boolean isSupportedDialect(@NotNull JSElement node) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(node);
    return dialect != null && dialect.isTypeScript;
  }

  /**
   * A declared unique symbol type is never treated as redundant, even if it matches the inferred
   * type.
   */
  private static boolean isRedundantDeclaration(@NotNull JSElement declarationOwner) {
    JSType typeFromDeclaration = JSPsiImplUtils.getTypeFromDeclaration(declarationOwner);
    if (typeFromDeclaration instanceof JSUniqueSymbolTypeImpl) {
      return false;
    }
    return isRedundantDeclaration(getInferredType(declarationOwner), typeFromDeclaration);
  }

  /**
   * Both types are first reduced with getValuableType. Either side being assignable from anything
   * blocks the verdict. For example, if `let x: any = 1` has a declared type of any, it is not
   * reported, because that type is too general to compare.
   */
  private static boolean isRedundantDeclaration(@Nullable JSType inferredType, @Nullable JSType declaredType) {
    inferredType = JSTypeUtils.getValuableType(inferredType);
    declaredType = JSTypeUtils.getValuableType(declaredType);
    return declaredType != null &&
           inferredType != null &&
           // if declared type is too general, don't suggest removing the type specification
           !(JSTypeCastUtil.isAlwaysAssignableType(declaredType, null)) &&
           // if inferred type is too general (like from 'any'), don't suggest removing the type specification
           !(JSTypeCastUtil.isAlwaysAssignableType(inferredType, null)) &&
           isEquivalent(inferredType, declaredType);
  }

  private static boolean isEquivalent(@NotNull JSType inferredType, @NotNull JSType declaredType) {
    // Exotic string literal types are converted before comparing, so they match inferred plain
    // literal types.
    if (declaredType instanceof JSExoticStringLiteralType) {
      // compare exotic string literals as simple literal types
      declaredType = ((JSExoticStringLiteralType)declaredType).asSimpleLiteralType();
    }
    // The flag is passed in a fresh context for each comparison, so no state carries over between
    // calls.
    ProcessingContext context = new ProcessingContext();
    context.put(JSTypeBaseImpl.EQ_EVALUATED, Boolean.TRUE);
    return inferredType.isEquivalentTo(declaredType, context);
  }

  /**
   * Returns the annotation for type declaration owners, checked first, or else a function's return
   * type annotation. Null for any other element or when no annotation is written; both checks use
   * this to decide which case applies.
   */
  @Nullable
  public static JSElement getTypeDeclarationElement(@NotNull JSElement element) {
    if (element instanceof JSTypeDeclarationOwner) {
      return (JSElement)((JSTypeDeclarationOwner)element).getTypeElement();
    }
    else if (element instanceof JSFunction) {
      return (JSElement)((JSFunction)element).getReturnTypeElement();
    }
    return null;
  }

  /**
   * A type derived from usage takes priority. Only a field variable with no annotation and outside
   * destructuring falls back to its resolved type, expanded and optimised. Any other case returns
   * null, which suppresses the missing-annotation report and makes an existing annotation
   * non-redundant.
   */
  @Nullable
  public static JSType getInferredType(@NotNull PsiElement element) {
    JSType newType = TypeFromUsageDetector.detectTypeFromUsage(element);
    if (newType != null) return newType;

    if (element instanceof JSFieldVariable &&
        ((JSFieldVariable)element).getTypeElement() == null &&
        !JSDestructuringUtil.isDestructuring(element.getParent())) {

      // expand and optimize the resolved variable type
      return TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(JSResolveUtil.getElementJSType(element));
    }

    return null;
  }
}
