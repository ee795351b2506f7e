package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import gnu.trove.THashSet;
import gnu.trove.TObjectIntHashMap;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks the body of one function once and records what the cached data of the function needs:
 * the names it declares and the names it uses from outside, the nested functions, whether it uses
 * "this", how parameters are used, and the types of the returned expressions. Nested functions and
 * classes are not entered; they are collected and get their own walk.
 */
public class JSFunctionNodesVisitor {
  /**
   * Usage bits written by summarizeNamesUsages, read by the function as its optional and rest
   * statuses.
   */
  private static final int REST_STATUS = 2;
  /**
   * The value of a name that the function only reads.
   */
  private static final int REFERENCED = 1;

  /**
   * REST_STATUS is or-ed into the same int as JSFunctionBaseImpl.OPTIONAL_STATUS, so the two bits
   * must stay apart.
   */
  @NotNull protected final JSFunctionBaseImpl<?> myFunction;
  @NotNull protected final JSFunctionCachedData myCachedData;
  /**
   * The list belongs to the caller; nested functions are appended to it in walk order.
   */
  @NotNull private final List<JSFunction> myNestedFunctions;
  private final List<JSType> myReturnTypes = new SmartList<>();
  /**
   * Names of parameters that the body tests for being passed: compares with undefined, checks with
   * typeof, or replaces by a default value with ||.
   */
  private final Set<String> myOptionalUsages = new THashSet<>();
  /**
   * Set once any unqualified "arguments" is read in this function's own body.
   */
  private boolean myUsesArguments;

  public JSFunctionNodesVisitor(@NotNull final JSFunctionBaseImpl<?> function,
                                @NotNull final JSFunctionCachedData cachedData,
                                @NotNull final List<JSFunction> nestedFunctions) {
    myFunction = function;
    myCachedData = cachedData;
    myNestedFunctions = nestedFunctions;
  }

  /**
   * Walks the function node: the parameters first, then everything under it.
   */
  public void visitElement(@NotNull final ASTNode functionNode) {
    // Parameters are recorded first. visitReference reads declaredParameters, so it must be filled
    // before any reference is visited.
    for (JSParameter parameter : myFunction.getParameterVariables()) {
      final String name = parameter.getName();
      if (name != null) myCachedData.declaredParameters.add(name);
    }
    for (ASTNode child = functionNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      visitNode(child);
    }
  }

  private void visitNode(@NotNull final ASTNode node) {
    final IElementType type = node.getElementType();
    // A nested function is collected and not entered. Only a declaration puts its name in this
    // scope; a function expression's name does not.
    if (JSElementTypes.FUNCTIONS.contains(type)) {
      final PsiElement psi = node.getPsi();
      if (psi instanceof JSFunction) {
        myNestedFunctions.add((JSFunction)psi);
        if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type)) {
          declare(((JSFunction)psi).getName());
        }
      }
      return;
    }
    // A class declares its name here and is not entered.
    if (JSExtendedLanguagesTokenSetProvider.CLASSES.contains(type)) {
      final PsiElement psi = node.getPsi();
      if (psi instanceof PsiNamedElement) declare(((PsiNamedElement)psi).getName());
      return;
    }
    // A declared variable is recorded, and its children, such as the initializer, are still walked
    // below.
    if (JSElementTypes.BODY_VARIABLES.contains(type)) {
      declare(JSTreeUtil.getName(node));
    }
    else if (type == JSElementTypes.THIS_EXPRESSION) {
      myCachedData.referencesThis = true;
    }
    else if (type == JSElementTypes.REFERENCE_EXPRESSION) {
      visitReference(node);
    }
    else if (type == JSElementTypes.RETURN_STATEMENT) {
      final ASTNode expressionNode = JSReturnStatementImpl.getExpressionNode(node);
      final JSType returnType = visitReturnNode(node, expressionNode != null ? (JSExpression)expressionNode.getPsi() : null);
      if (returnType != null) appendReturnType(returnType);
    }
    // All other nodes are entered. A reference, return or this node is walked into after being
    // recorded.
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      visitNode(child);
    }
  }

  private void declare(@Nullable final String name) {
    // Every declared name maps to 1; a duplicate declaration just writes the same value again.
    if (name != null) myCachedData.declaredVariableNames.put(name, 1);
  }

  /**
   * Records an unqualified name the function uses, and notes uses that test whether a parameter
   * was passed.
   */
  private void visitReference(@NotNull final ASTNode node) {
    final ASTNode first = node.getFirstChildNode();
    // Only a reference whose single child is an identifier counts. For "a.b" the outer node is
    // skipped, and the inner "a" is reached as its own reference.
    if (first == null || first.getTreeNext() != null || !JSKeywordSets.IDENTIFIER_NAMES.contains(first.getElementType())) return;
    final String name = first.getText();
    if ("arguments".equals(name)) myUsesArguments = true;
    // The first value recorded for a name is kept.
    if (!myCachedData.referencedVariableNames.containsKey(name)) {
      myCachedData.referencedVariableNames.put(name, REFERENCED);
    }
    if (myCachedData.declaredParameters.contains(name) && isPassedCheck(node)) {
      myOptionalUsages.add(name);
    }
  }

  private static boolean isPassedCheck(@NotNull final ASTNode reference) {
    final ASTNode parent = reference.getTreeParent();
    if (parent == null) return false;
    final IElementType parentType = parent.getElementType();
    // "typeof p" is a prefix expression holding the typeof keyword.
    if (parentType == JSElementTypes.PREFIX_EXPRESSION) {
      return parent.findChildByType(JSTokenTypes.TYPEOF_KEYWORD) != null;
    }
    if (parentType != JSElementTypes.BINARY_EXPRESSION) return false;
    final ASTNode sign = JSBinaryExpressionImpl.getOperationSignNode(parent);
    if (sign == null) return false;
    final IElementType signType = sign.getElementType();
    // "p || 1" counts only with p on the left; "x || p" does not.
    if (signType == JSTokenTypes.OROR) return JSBinaryExpressionImpl.getLOperandNode(parent) == reference;
    // "p === undefined" and "undefined != p" both count. The other operand's text must be exactly
    // "undefined".
    if (JSTokenTypes.EQUALITY_OPERATIONS.contains(signType)) {
      final ASTNode other = JSBinaryExpressionImpl.getLOperandNode(parent) == reference
                            ? JSBinaryExpressionImpl.getROperandNode(parent)
                            : JSBinaryExpressionImpl.getLOperandNode(parent);
      return other != null && "undefined".equals(other.getText());
    }
    return false;
  }

  /**
   * Writes the usage bits of each declared parameter: optional when the body tests whether it was
   * passed, rest when it is the last parameter and the body reads "arguments".
   */
  public void summarizeNamesUsages(@NotNull final TObjectIntHashMap<String> declaredParameters) {
    String lastParameter = null;
    for (String name : myCachedData.declaredParameters) {
      // Every parameter gets an entry, 0 when the body never tests whether it was passed.
      int status = 0;
      if (myOptionalUsages.contains(name)) status |= JSFunctionBaseImpl.OPTIONAL_STATUS;
      declaredParameters.put(name, status);
      lastParameter = name;
    }
    // A local declaration named "arguments" hides the implicit object, so reading it makes no
    // parameter rest. For "function f(a, b) { return arguments.length; }", b gets the rest bit.
    // With no parameters nothing is written.
    if (lastParameter != null && myUsesArguments && !myCachedData.declaredVariableNames.containsKey("arguments")) {
      // The bit is or-ed in, so an optional mark already set stays.
      declaredParameters.put(lastParameter, declaredParameters.get(lastParameter) | REST_STATUS);
    }
  }

  /**
   * The type a return statement contributes to the return type of the function.
   */
  @Nullable
  public JSType visitReturnNode(@NotNull final ASTNode node, @Nullable final JSExpression expression) {
    // Subclasses change the contributed type by overriding getTypeFromReturnedExpression.
    return getTypeFromReturnedExpression(node, expression);
  }

  /**
   * The type of a returned expression; a bare "return" gives nothing.
   */
  @Nullable
  protected JSType getTypeFromReturnedExpression(@NotNull final ASTNode context, @Nullable final JSExpression expression) {
    if (expression == null) return null;
    // The type of the expression is widened and attributed to this function.
    return JSTypeofTypeImpl.typeOfTypeWithWidening(expression, JSTypeSourceFactory.createTypeSource(myFunction, false));
  }

  public void appendReturnType(@NotNull final JSType type) {
    myReturnTypes.add(type);
  }

  /**
   * The return type evaluated from the returned expressions, or null when there were none.
   */
  @Nullable
  public JSType getReturnTypeFromEvaluated() {
    // Not marked as implicitly overriding.
    return addReturnTypeFromEvaluated(myReturnTypes, false);
  }

  /**
   * Combines the types of the returned expressions into one; subclasses that take the return type
   * only from declarations return null.
   */
  @Nullable
  protected JSType addReturnTypeFromEvaluated(@NotNull final List<JSType> evaluatedReturnTypes, final boolean overridesImplicitly) {
    // For example, a function with only bare "return" statements gets no evaluated type.
    if (evaluatedReturnTypes.isEmpty()) return null;
    // A single returned type is used as is, without building a common type.
    if (evaluatedReturnTypes.size() == 1) return evaluatedReturnTypes.get(0);
    return JSCompositeTypeImpl.getCommonType(evaluatedReturnTypes, JSTypeSourceFactory.createTypeSource(myFunction, false), false);
  }
}
