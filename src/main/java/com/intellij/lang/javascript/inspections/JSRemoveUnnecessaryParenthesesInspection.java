/*
 * Flags parentheses that can be dropped in three places: parenthesized JavaScript expressions,
 * parenthesized TypeScript types, and the parameter list of an arrow function. createVisitor
 * returns a visitor with one callback per place. Each callback first checks that the feature is
 * enabled for the element's language, then applies its own test, and registers a problem carrying
 * a RemoveParenthesesFix bound to the same element. The fix's invoke branches on the element's PSI
 * type: it rewrites a type, strips parenthesis tokens from a parameter list, or regenerates the
 * outermost enclosing expression. Broken null contracts go to reportNull, which maps an index to a
 * message and throws.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementing CleanupLocalInspectionTool lets the platform apply this inspection's fix during
 * batch code cleanup, not only one problem at a time.
 */
public class JSRemoveUnnecessaryParenthesesInspection extends JSInspection implements CleanupLocalInspectionTool {
  @NotNull
  @Override
  public String getDisplayName() {
    String displayName = JSBundle.message("unnecessary.parentheses.display.name", new Object[0]);
    // A null bundle lookup never reaches the caller; reportNull(0) throws IllegalStateException
    // naming getDisplayName.
    if (displayName == null) {
      reportNull(0);
    }

    return displayName;
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    // Callbacks not overridden here keep JSElementVisitor's default behaviour, so other elements
    // are ignored.
    JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSParenthesizedExpression(JSParenthesizedExpression parenthesizedExpression) {
        if (!JSInheritedLanguagesHelper.isRemoveUnnecessaryParenthesesEnabled(parenthesizedExpression)) {
          return;
        }
        // All nesting and precedence rules for expressions live in
        // JSParenthesesUtils.canRemoveParentheses; the problem and its fix target the
        // parenthesized expression itself.
        if (JSParenthesesUtils.canRemoveParentheses(parenthesizedExpression)) {
          holder.registerProblem(parenthesizedExpression, JSBundle.message("unnecessary.parentheses.problem.descriptor", new Object[0]), new LocalQuickFix[]{new JSRemoveUnnecessaryParenthesesInspection.RemoveParenthesesFix(parenthesizedExpression)});
        }

      }

      @Override
      public void visitTypeScriptParenthesizedType(TypeScriptParenthesizedType parenthesized) {
        if (!JSInheritedLanguagesHelper.isRemoveUnnecessaryParenthesesEnabled(parenthesized)) {
          return;
        }
        // Only the outermost of directly nested parenthesized types is reported: in ((A)) the
        // inner (A) has a parenthesized parent and is skipped, so the pair yields one warning, not
        // two.
        if (!(parenthesized.getParent() instanceof TypeScriptParenthesizedType) && JSRemoveUnnecessaryParenthesesInspection.canRemoveParenthesesInType(parenthesized)) {
          holder.registerProblem(parenthesized, JSBundle.message("unnecessary.parentheses.problem.descriptor", new Object[0]), new LocalQuickFix[]{new JSRemoveUnnecessaryParenthesesInspection.RemoveParenthesesFix(parenthesized)});
        }

        // Unlike the other two callbacks, this one hands the element on to the base visitor's
        // handling for this type after reporting.
        super.visitTypeScriptParenthesizedType(parenthesized);
      }

      @Override
      public void visitJSParameterList(JSParameterList parameterList) {
        if (!JSInheritedLanguagesHelper.isRemoveUnnecessaryParenthesesEnabled(parameterList)) {
          return;
        }
        JSFunctionExpression arrowExpression = ObjectUtils.tryCast(parameterList.getParent(), JSFunctionExpression.class);
        // Bails out unless the dialect supports arrow functions, the list belongs to an arrow
        // function, it really contains a "(" token, and the helper does not judge the parentheses
        // required; e.g. (x) => x passes every check and is reported.
        if (!DialectDetector.hasFeature(parameterList, JSLanguageFeature.ARROW_FUNCTIONS) || arrowExpression == null || !arrowExpression.isArrowFunction() || parameterList.getNode().findChildByType(JSTokenTypes.LPAR) == null || JSPsiImplUtils.parensAroundArrowFunctionParametersRequired(parameterList, arrowExpression)) {
          return;
        }
        holder.registerProblem(parameterList, JSBundle.message("unnecessary.parentheses.problem.descriptor", new Object[0]), new LocalQuickFix[]{new JSRemoveUnnecessaryParenthesesInspection.RemoveParenthesesFix(parameterList)});
      }
    };
    if (visitor == null) {
      reportNull(1);
    }

    return visitor;
  }

  /**
   * Never allows removal in Flow code. Always allows it when the parent is not a type declaration.
   * Under a type parent, it allows removal only when the parent's precedence is strictly higher
   * than the unwrapped inner type's, so dropping the parentheses cannot regroup the type; equal
   * precedence keeps them. No inner type means false.
   */
  private static boolean canRemoveParenthesesInType(@NotNull TypeScriptParenthesizedType parenthesized) {
    if (parenthesized == null) {
      reportNull(2);
    }

    if (DialectDetector.isFlow(parenthesized)) {
      return false;
    } else {
      PsiElement parent = parenthesized.getParent();
      if (!(parent instanceof JSTypeDeclaration)) {
        return true;
      } else {
        JSTypeDeclaration innerType = TypeScriptPsiUtil.unparenthesizeType(parenthesized);
        if (innerType == null) {
          return false;
        } else {
          return TypeScriptUtil.getTypePrecedence((JSTypeDeclaration)parent) > TypeScriptUtil.getTypePrecedence(innerType);
        }
      }
    }
  }

  /**
   * Always throws. Index 2 gives IllegalArgumentException for parameter parenthesized of
   * canRemoveParenthesesInType. Index 1 gives IllegalStateException for createVisitor; any other
   * index gives it for getDisplayName.
   */
  private static void reportNull(int index) {
    String format;
    switch(index) {
      case 2:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      default:
        format = "@NotNull method %s.%s must not return null";
    }

    Object[] args;
    switch(index) {
      case 2:
        args = new Object[3];
        break;
      default:
        args = new Object[2];
    }

    switch(index) {
      case 2:
        args[0] = "parenthesized";
        break;
      default:
        args[0] = "com/intellij/lang/javascript/inspections/JSRemoveUnnecessaryParenthesesInspection";
    }

    switch(index) {
      case 1:
        args[1] = "createVisitor";
        break;
      case 2:
        args[1] = "com/intellij/lang/javascript/inspections/JSRemoveUnnecessaryParenthesesInspection";
        break;
      default:
        args[1] = "getDisplayName";
    }

    // Only the argument-form message has a third placeholder, so the method name is filled in just
    // for index 2.
    switch(index) {
      case 2:
        args[2] = "canRemoveParenthesesInType";
    }

    String message = String.format(format, args);
    RuntimeException exception;
    switch(index) {
      case 2:
        exception = new IllegalArgumentException(message);
        break;
      default:
        exception = new IllegalStateException(message);
    }

    throw exception;
  }

  /**
   * One fix type serves all three report sites; the base class keeps the element given here and
   * passes it back as startElement to invoke.
   */
  private static class RemoveParenthesesFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected RemoveParenthesesFix(@Nullable PsiElement element) {
      super(element);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      String familyName = JSBundle.message("remove.unnecessary.parentheses.fix.text", new Object[0]);
      if (familyName == null) {
        reportNull(0);
      }

      return familyName;
    }

    @NotNull
    @Override
    public String getText() {
      // The label shown to the user is the same as the family name.
      String text = this.getFamilyName();
      if (text == null) {
        reportNull(1);
      }

      return text;
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
      if (project == null) {
        reportNull(2);
      }

      if (file == null) {
        reportNull(3);
      }

      if (startElement == null) {
        reportNull(4);
      }

      if (endElement == null) {
        reportNull(5);
      }

      // The type branch replaces the whole parenthesized type with a new type parsed from the
      // inner type's text. When unwrapping yields nothing, the file is left unchanged.
      if (startElement instanceof TypeScriptParenthesizedType) {
        JSTypeDeclaration innerType = TypeScriptPsiUtil.unparenthesizeType((JSTypeDeclaration)startElement);
        if (innerType == null) {
          return;
        }

        startElement.replace(JSPsiElementFactory.createTypeScriptType(innerType.getText(), startElement));
      } else {
        PsiElement first;
        if (startElement instanceof JSParameterList) {
          // Each pass re-reads the first child after deleting, so leading whitespace and "(" go
          // one by one; for "( x )" this loop leaves "x )" and the loop below then removes ")" and
          // the space to leave "x".
          for(first = startElement.getFirstChild(); first instanceof PsiWhiteSpace || first.getNode().getElementType() == JSTokenTypes.LPAR; first = startElement.getFirstChild()) {
            first.delete();
          }

          for(first = startElement.getLastChild(); first instanceof PsiWhiteSpace || first.getNode().getElementType() == JSTokenTypes.RPAR; first = startElement.getLastChild()) {
            first.delete();
          }
        } else if (startElement instanceof JSExpression) {
          // climb to the outermost enclosing expression, stopping at a function boundary
          JSExpression topParExpression;
          // The function-expression stop keeps the rewrite from reaching past a function boundary
          // into an outer expression.
          for(topParExpression = (JSExpression)startElement; topParExpression.getParent() instanceof JSExpression && !(topParExpression.getParent() instanceof JSFunctionExpression); topParExpression = (JSExpression)topParExpression.getParent()) {
          }

          // The new expression is parsed from the text removeParentheses returns for the whole
          // outermost expression, with the old node as context, and then swapped in through
          // JSChangeUtil.
          JSExpression newExpression = JSPsiElementFactory.createJSExpression(JSParenthesesUtils.removeParentheses(topParExpression), topParExpression);
          JSChangeUtil.replaceExpression(topParExpression, newExpression);
        }

      }
    }

    /**
     * Always throws. Indexes 2 to 5 give IllegalArgumentException naming project, file,
     * startElement or endElement of invoke. Index 1 gives IllegalStateException for getText; any
     * other index gives it for getFamilyName.
     */
    private static void reportNull(int index) {
      String format;
      switch(index) {
        case 2:
        case 3:
        case 4:
        case 5:
          format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
          break;
        default:
          format = "@NotNull method %s.%s must not return null";
      }

      Object[] args;
      switch(index) {
        case 2:
        case 3:
        case 4:
        case 5:
          args = new Object[3];
          break;
        default:
          args = new Object[2];
      }

      switch(index) {
        case 2:
          args[0] = "project";
          break;
        case 3:
          args[0] = "file";
          break;
        case 4:
          args[0] = "startElement";
          break;
        case 5:
          args[0] = "endElement";
          break;
        default:
          args[0] = "com/intellij/lang/javascript/inspections/JSRemoveUnnecessaryParenthesesInspection$RemoveParenthesesFix";
      }

      switch(index) {
        case 1:
          args[1] = "getText";
          break;
        case 2:
        case 3:
        case 4:
        case 5:
          args[1] = "com/intellij/lang/javascript/inspections/JSRemoveUnnecessaryParenthesesInspection$RemoveParenthesesFix";
          break;
        default:
          args[1] = "getFamilyName";
      }

      switch(index) {
        case 2:
        case 3:
        case 4:
        case 5:
          args[2] = "invoke";
      }

      String message = String.format(format, args);
      RuntimeException exception;
      switch(index) {
        case 2:
        case 3:
        case 4:
        case 5:
          exception = new IllegalArgumentException(message);
          break;
        default:
          exception = new IllegalStateException(message);
      }

      throw exception;
    }
  }
}
