/*
 * PSI element for a JavaScript `new` expression, created either from an AST node or from a stub.
 * Child lookups scan the node's direct children for the constructed expression, for an argument
 * list from either the standard or the Nashorn grammar, and for a type named inside a generic
 * signature. For indexing, every framework handler registered for this element writes into one
 * shared indexing-data object in turn. It reports itself as neither a require call nor a define
 * call, and it offers no stub-safe method expression.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.nashorn.NashornJSElementTypes;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallLikeExpressionCommon;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSNewExpressionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.tree.TokenSet;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNewExpressionImpl extends JSImplicitElementProviderImpl<JSNewExpressionStub> implements JSNewExpression, StubBasedPsiElement<JSNewExpressionStub>, JSCallLikeExpressionCommon {
  public JSNewExpressionImpl(final ASTNode node) {
    super(node);
  }

  public JSNewExpressionImpl(final JSNewExpressionStub stub) {
    super(stub, JSStubElementTypes.NEW_EXPRESSION);
  }

  public JSExpression getMethodExpression() {
    // Takes the first direct child whose element type is in the extended expression set, and
    // returns null when there is none.
    ASTNode expressionNode = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
    return expressionNode != null ? (JSExpression)expressionNode.getPsi():null;
  }

  /**
   * Both argument-list element types are accepted, so a tree from either parser yields its
   * argument list.
   */
  private static final TokenSet argumentListTokens = TokenSet.create(JSElementTypes.ARGUMENT_LIST, NashornJSElementTypes.ARGUMENT_LIST);

  @Nullable
  public JSArgumentList getArgumentList() {
    ASTNode node = getNode().findChildByType(argumentListTokens);
    
    return node != null ? (JSArgumentList) node.getPsi():null;
  }

  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSNewExpression(this);
    } else {
      visitor.visitElement(this);
    }
  }

  /**
   * Returns null when there is no generic signature child. Inside the signature, tokens from the
   * identifier set are tried before ANY_IDENTIFIER, and null results when neither is found.
   */
  public PsiElement getArrayInitializingType() {
    ASTNode node = getNode().findChildByType(JSElementTypes.GENERIC_SIGNATURE);
    if (node == null) {
      return null;
    }
    ASTNode of = node.findChildByType(JSVariableBaseImpl.IDENTIFIER_TOKENS_SET);
    if (of != null) {
      return of.getPsi();
    }
    of = node.findChildByType(JSTokenTypes.ANY_IDENTIFIER);
    return of == null ? null : of.getPsi();
  }

  @Override
  @Nullable
  public JSElementIndexingData calculateIndexingData() {
    // A fresh object is made on each call, and each handler in extension order may add to it. It
    // is returned even when no handler adds anything.
    JSElementIndexingDataImpl indexingData = new JSElementIndexingDataImpl();
    FrameworkIndexingHandler.getExtensions(this).forEach(handler -> handler.processCallExpression(this, indexingData));
    return indexingData;
  }

  @Override
  public JSExpression replace(final JSExpression element) {
    return JSChangeUtil.replaceExpression(this, element);
  }

  @Override
  public boolean isRequireCall() {
    return false;
  }

  @Override
  public boolean isDefineCall() {
    return false;
  }

  /**
   * No method expression is offered on the stub path; getMethodExpression reads it from the AST
   * instead.
   */
  @Override
  public JSExpression getStubSafeMethodExpression() {
    return null;
  }

  @NotNull
  @Override
  public List<JSType> getArgumentTypes(boolean forCompletion) {
    // Each argument's type is derived from its PSI, and forCompletion is passed through unchanged.
    return JSPsiBasedTypeOfType.mapAsArguments(
      getArguments(), forCompletion
    );
  }
}
