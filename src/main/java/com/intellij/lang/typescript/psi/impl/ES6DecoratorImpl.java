/*
 * Represents a decorator such as `@Input` or `@Component(...)`, built either from a syntax node or
 * from an index stub. Its name comes from the stub when one is loaded; otherwise it is read from
 * the decorator's expression. Indexing data is built by passing a single result through every
 * framework indexing handler registered for this element, in order. The owner is the decorated
 * declaration, not the attribute list that may wrap the decorator.
 */
package com.intellij.lang.typescript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSImplicitElementProviderImpl;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6DecoratorImpl extends JSImplicitElementProviderImpl<ES6DecoratorStub> implements ES6Decorator {

  /**
   * Only a reference or a call child counts as the decorator's expression; getExpression returns
   * null for any other shape of child.
   */
  private static final TokenSet NESTED_EXPRESSIONS =
    TokenSet.create(JSElementTypes.REFERENCE_EXPRESSION, JSStubElementTypes.CALL_EXPRESSION);

  public ES6DecoratorImpl(ASTNode node) {
    super(node);
  }

  public ES6DecoratorImpl(ES6DecoratorStub node) {
    super(node, JSStubElementTypes.ES6_DECORATOR);
  }

  @Nullable
  @Override
  public JSElementIndexingData calculateIndexingData() {
    // Starts as null and is threaded through the handlers: each one receives the previous
    // handler's result and returns the next one. With no handlers registered the method returns
    // null.
    JSElementIndexingDataImpl result = null;
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(this)) {
      result = handler.processDecorator(this, result);
    }
    return result;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6Decorator(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public PsiElement getOwner() {
    PsiElement parent = getParent();
    // A decorator inside an attribute list belongs to the declaration holding that list, so the
    // list itself is skipped.
    if (parent instanceof JSAttributeList) {
      return parent.getParent();
    }
    return parent;
  }

  @Override
  @Nullable
  public JSExpression getExpression() {
    ASTNode expressionNode = getNode().findChildByType(NESTED_EXPRESSIONS);
    return expressionNode == null ? null : expressionNode.getPsi(JSExpression.class);
  }

  @Override
  @Nullable
  public String getDecoratorName() {
    final ES6DecoratorStub stub = getGreenStub();
    // The stub already stores the name, so the syntax tree does not need to be loaded.
    if (stub != null) {
      return stub.getDecoratorName();
    }
    return getDecoratorName(getExpression());
  }

  private static @Nullable String getDecoratorName(@Nullable JSExpression expression) {
    // For `@Component({...})` the callee `Component` supplies the name. For `@Input` the reference
    // itself does. Any other expression, or null, gives null.
    if (expression instanceof JSCallExpression) {
      expression = ((JSCallExpression)expression).getMethodExpression();
    }
    return expression instanceof JSReferenceExpression ? ((JSReferenceExpression)expression).getReferenceName() : null;
  }
}
