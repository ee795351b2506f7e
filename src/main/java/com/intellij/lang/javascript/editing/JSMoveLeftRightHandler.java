/*
 * Tells the editor's move-element-left/right action which sibling pieces of a JavaScript or
 * TypeScript construct can be swapped with each other. getMovableSubElements dispatches on the
 * element's PSI type and mostly returns a list the element already exposes, such as array items,
 * arguments, parameters, import or export specifiers and type members. Binary expressions are the
 * exception: the private collectBinaryOperands overloads call each other recursively to flatten a
 * chain of operators of equal precedence into one operand list. Embedded XML elements are handed
 * to whatever handler is registered for XML.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.moveLeftRight.MoveElementLeftRightHandler;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.javascript.psi.JSArgumentsHolder;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import static com.intellij.lang.javascript.psi.util.JSParenthesesUtils.getPrecedence;

public class JSMoveLeftRightHandler extends MoveElementLeftRightHandler {

  @NotNull
  @Override
  public PsiElement[] getMovableSubElements(@NotNull PsiElement element) {
    // Only JS PSI is handled here. Anything else, including XML that is not also a JSElement, gets
    // no movable parts, so the XmlElement branch below is reached only for elements that are both.
    if (!(element instanceof JSElement)) return PsiElement.EMPTY_ARRAY;

    // Branches are tried in order and the first matching type wins, so an element implementing
    // several of these interfaces gets the earliest branch's list.
    if (element instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)element;
      return collectBinaryOperands(binaryExpression);
    }
    else if (element instanceof JSArrayLiteralExpression) {
      return ((JSArrayLiteralExpression)element).getExpressions();
    }
    else if (element instanceof JSObjectLiteralExpression) {
      return ((JSObjectLiteralExpression)element).getPropertiesIncludingSpreads();
    }
    else if (element instanceof JSArgumentsHolder) {
      return ((JSArgumentsHolder)element).getArguments();
    }
    else if (element instanceof JSParameterList) {
      return ((JSParameterList)element).getParameters();
    }
    else if (element instanceof JSVarStatement) {
      return ((JSVarStatement)element).getVariables();
    }
    else if (element instanceof ES6NamedImports) {
      return ((ES6NamedImports)element).getSpecifiers();
    }
    else if (element instanceof JSReferenceList) {
      return ((JSReferenceList)element).getExpressions();
    }
    else if (element instanceof ES6ExportDeclaration) {
      return ((ES6ExportDeclaration)element).getExportSpecifiers();
    }
    else if (element instanceof TypeScriptObjectType) {
      return ((TypeScriptObjectType)element).getTypeMembers();
    }
    else if (element instanceof TypeScriptTupleType) {
      return ((TypeScriptTupleType)element).getElements();
    }
    else if (element instanceof TypeScriptTypeArgumentList) {
      return ((TypeScriptTypeArgumentList)element).getTypeArguments();
    }
    else if (element instanceof TypeScriptTypeParameterList) {
      return ((TypeScriptTypeParameterList)element).getTypeParameters();
    }
    else if (element instanceof XmlElement) {
      // Looks up the handler registered for the XML language. When none is registered the lookup
      // gives null and the method falls through to the empty array.
      final MoveElementLeftRightHandler xmlHandler = MoveElementLeftRightHandler.EXTENSION.forLanguage(XMLLanguage.INSTANCE);
      if (xmlHandler != null) return xmlHandler.getMovableSubElements(element);
      // xml module is not available
    }
    return PsiElement.EMPTY_ARRAY;
  }

  @NotNull
  private static PsiElement[] collectBinaryOperands(@NotNull JSBinaryExpression expression) {
    // For a + b + c, parsed as (a + b) + c, the inner a + b has a parent of equal precedence and
    // yields nothing. Only the outermost node of the chain returns the operands, so the action is
    // offered one list rather than one per node.
    if (expression.getParent() instanceof JSBinaryExpression) {
      int precedence = getPrecedence(expression);
      if (precedence == getPrecedence((JSExpression)expression.getParent())) {
        // return empty array for subexpression, avoid multiple duplicate collections from all binary expressions in expression
        return PsiElement.EMPTY_ARRAY;
      }
    }
    final ArrayList<PsiElement> columns = new ArrayList<>();
    collectBinaryOperands(columns, expression);
    return ContainerUtil.toArray(columns, PsiElement.ARRAY_FACTORY);
  }

  /**
   * Gathers the left operand before the right one, so the list keeps source order. A missing
   * operand, as in incomplete code, is skipped rather than added.
   */
  private static void collectBinaryOperands(@NotNull final ArrayList<PsiElement> columns,
                                            @NotNull final JSBinaryExpression expression) {
    final int precedence = getPrecedence(expression);
    final JSExpression lOperand = expression.getLOperand();
    if (lOperand != null) {
      collectBinaryOperands(columns, lOperand, precedence);
    }
    final JSExpression rOperand = expression.getROperand();
    if (rOperand != null) {
      collectBinaryOperands(columns, rOperand, precedence);
    }
  }

  private static void collectBinaryOperands(@NotNull ArrayList<PsiElement> columns,
                                            @NotNull JSExpression operand,
                                            int precedence) {
    // An operand is descended into only when it is a binary expression with the same precedence as
    // the node it came from. Thus a + b + c yields [a, b, c], while a + b * c yields [a, b * c],
    // keeping the product as one movable piece.
    if (operand instanceof JSBinaryExpression && getPrecedence(operand) == precedence) {
      collectBinaryOperands(columns, (JSBinaryExpression)operand);
    }
    else {
      columns.add(operand);
    }
  }
}
