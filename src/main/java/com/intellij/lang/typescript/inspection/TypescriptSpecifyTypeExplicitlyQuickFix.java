/*
 * Adds an explicit type annotation to a declaration that lacks one, using the type that
 * TypescriptExplicitMemberTypeInspection infers for it. applyFix climbs from the flagged element
 * to the nearest enclosing type-declaration owner or function and passes it to
 * doSpecifyExplicitType, which other callers can also invoke directly. Before formatting,
 * widenable literal and enum-literal types are copied with widening turned off. A unique symbol
 * declared by the element itself is written as that keyword. isAvailable lets callers exclude
 * variables declared in a for or for-in loop header.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.inspections.JSVariablesWithInitializerPredicate;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeWithWidening;
import com.intellij.lang.javascript.psi.types.JSUniqueSymbolTypeImpl;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypescriptSpecifyTypeExplicitlyQuickFix implements LocalQuickFix {
  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    // A null bundle lookup reaches reportNull(0), which throws IllegalStateException.
    String message = JSBundle.message("typescript.specify.type.explicitly");
    if (message == null) {
      reportNull(0);
    }
    return message;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    if (project == null) {
      reportNull(1);
    }
    if (descriptor == null) {
      reportNull(2);
    }
    // If no type-declaration owner or function encloses the element, getParentOfType yields null
    // and doSpecifyExplicitType does nothing.
    doSpecifyExplicitType(PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), JSTypeDeclarationOwner.class, JSFunction.class));
  }

  /**
   * Does nothing for null, for an element that already has a type declaration, or when no type can
   * be inferred; otherwise writes the chosen text through JSRefactoringUtil.setType.
   */
  public static void doSpecifyExplicitType(JSElement element) {
    if (element == null || TypescriptExplicitMemberTypeInspection.getTypeDeclarationElement(element) != null) return;

    JSType type = TypescriptExplicitMemberTypeInspection.getInferredType(element);
    if (type == null) return;

    // Applies the strictness rewrite across the type hierarchy; this rewritten type, not the
    // substituted one, is what gets formatted below.
    type = type.transformTypeHierarchy(TypescriptSpecifyTypeExplicitlyQuickFix::getTypeWithEnforcedLiteralStrictness);
    // The substituted form is used only for the unique symbol test.
    JSType result = type.substitute();

    String text;
    // A unique symbol type whose element is this very declaration is spelled as the keyword rather
    // than formatted.
    if (result instanceof JSUniqueSymbolTypeImpl && ((JSUniqueSymbolTypeImpl)result).getElement() == element) {
      text = "unique symbol";
    }
    else {
      text = JSVariablesWithInitializerPredicate.formatType(type, element);
    }
    JSRefactoringUtil.setType(element, text);
  }

  /**
   * Returns false only when the context is a variable whose var statement is the declaration of an
   * enclosing for-in loop or the initializer declaration of an enclosing for loop. For example,
   * the variable of for (const k in o) gives false, while a variable declared inside that loop's
   * body has a block parent and gives true. Every other context gives true.
   */
  public static boolean isAvailable(@NotNull PsiElement context) {
    if (context == null) {
      reportNull(3);
    }
    if (context instanceof JSVariable) {
      JSVarStatement statement = ((JSVariable)context).getStatement();
      if (statement != null) {
        PsiElement parent = statement.getParent();
        if (parent instanceof JSForInStatement) {
          return statement != ((JSForInStatement)parent).getDeclarationStatement();
        }
        else if (parent instanceof JSForStatement) {
          return statement != ((JSForStatement)parent).getVarDeclaration();
        }
      }
    }
    return true;
  }

  @Nullable
  @Contract("null -> null")
  private static JSType getTypeWithEnforcedLiteralStrictness(@Nullable JSType t) {
    if (t instanceof JSLiteralType && ((JSLiteralType)t).allowWidening()) {
      return ((JSLiteralType)t).copyWithAllowWidening(false);
    }

    if (t instanceof JSResolvableType && t instanceof JSTypeWithWidening && ((JSTypeWithWidening)t).allowWidening()) {
      JSResolvableType resolvableType = (JSResolvableType)t;
      JSResolvedTypeInfo resolvedTypeInfo = resolvableType.resolveType();
      if (resolvedTypeInfo.isEnumLiteral()) {
        return ((JSTypeWithWidening<?>)t).copyWithAllowWidening(false);
      }
    }
    return t;
  }

  /**
   * Builds the message for a failed null check. Index 0 is getFamilyName's return and throws
   * IllegalStateException; indices 1 to 3 are the project and descriptor parameters of applyFix
   * and the context parameter of isAvailable, and throw IllegalArgumentException.
   */
  private static void reportNull(int n) {
    String format;
    switch (n) {
      default:
        format = "@NotNull method %s.%s must not return null";
        break;
      case 1:
      case 2:
      case 3:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }
    Object[] args;
    switch (n) {
      default:
        args = new Object[2];
        break;
      case 1:
      case 2:
      case 3:
        args = new Object[3];
        break;
    }
    switch (n) {
      default:
        args[0] = "com/intellij/lang/typescript/inspection/TypescriptSpecifyTypeExplicitlyQuickFix";
        break;
      case 1:
        args[0] = "project";
        break;
      case 2:
        args[0] = "descriptor";
        break;
      case 3:
        args[0] = "context";
        break;
    }
    switch (n) {
      default:
        args[1] = "getFamilyName";
        break;
      case 1:
      case 2:
      case 3:
        args[1] = "com/intellij/lang/typescript/inspection/TypescriptSpecifyTypeExplicitlyQuickFix";
        break;
    }
    switch (n) {
      default:
        break;
      case 1:
      case 2:
        args[2] = "applyFix";
        break;
      case 3:
        args[2] = "isAvailable";
        break;
    }
    String exceptionMessage = String.format(format, args);
    switch (n) {
      default:
        throw new IllegalStateException(exceptionMessage);
      case 1:
      case 2:
      case 3:
        throw new IllegalArgumentException(exceptionMessage);
    }
  }
}
