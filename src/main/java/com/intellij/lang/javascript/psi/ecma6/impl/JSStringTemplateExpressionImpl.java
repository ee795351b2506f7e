/*
 * Models a JavaScript template literal as a literal-expression PSI element, built either from an
 * AST node or from a stub. The template counts as a plain constant only when its children are
 * exactly backquote, one template part, backquote. That one check decides both the literal kind
 * and the string value, so any other shape makes getStringValue return null. getStringRanges
 * reports every text part relative to the element's start, and updateText reparses new text and
 * takes over its children only if the result is still a template.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringTemplateExpressionImpl extends JSLiteralExpressionImpl implements
                                                                            JSStringTemplateExpression {
  /**
   * Filter used by getStringRanges so that only the literal text parts are returned, not the
   * backquotes or the embedded expressions.
   */
  private static final TokenSet STRING_TEMPLATE_PART_SET = TokenSet.create(JSTokenTypes.STRING_TEMPLATE_PART);

  public JSStringTemplateExpressionImpl(ASTNode node) {
    super(node);
  }

  public JSStringTemplateExpressionImpl(@NotNull JSLiteralExpressionStub stub) {
    super(stub, JSStubElementTypes.STRING_TEMPLATE_EXPRESSION);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the template-specific callback; any other visitor falls back to the
    // generic dispatch.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSStringTemplateExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Nullable
  private ASTNode getTemplatePartIfNoArgs() {
    // Fetches the first three children with null checks at each step, because a template may have
    // fewer than three children.
    ASTNode child1 = getNode().getFirstChildNode();
    ASTNode child2 = child1 != null ? child1.getTreeNext() : null;
    ASTNode child3 = child2 != null ? child2.getTreeNext() : null;
    // The final getTreeNext check rejects anything after the closing backquote, so `a${x}b` (more
    // children) returns null. A template with no part node between its backquotes also fails here.
    if (child1 != null && child1.getElementType() == JSTokenTypes.BACKQUOTE &&
        child2 != null && child2.getElementType() == JSTokenTypes.STRING_TEMPLATE_PART && child3 != null &&
        child3.getElementType() == JSTokenTypes.BACKQUOTE &&
        child3.getTreeNext() == null) {
      return child2;
    }
    return null;
  }

  @NotNull
  @Override
  public JSLiteralExpressionKind getExpressionKind(final boolean computeExactNumericKind) {
    // The numeric-kind flag is ignored; the kind depends only on whether the single-part shape
    // matched.
    JSLiteralExpressionKind kind = getTemplatePartIfNoArgs() == null
           ? JSLiteralExpressionKind.TEMPLATE_WITH_ARGS
           : JSLiteralExpressionKind.TEMPLATE_NO_ARGS;
    return kind;
  }

  @Nullable
  @Override
  public Object getValue() {
    return getStringValue();
  }

  @Nullable
  @Override
  public String getStringValue() {
    ASTNode theOnlyPart = getTemplatePartIfNoArgs();
    // Returns the part's source text as written, so escape sequences are not processed; it is null
    // for every template that has arguments.
    return theOnlyPart == null ? null : theOnlyPart.getText();
  }

  @Override
  @NotNull
  public TextRange[] getStringRanges() {
    ASTNode[] strings = getNode().getChildren(STRING_TEMPLATE_PART_SET);

    TextRange[] result = new TextRange[strings.length];
    // Offsets are made relative to this element: if the element starts at 100 and a part spans
    // 101..104, the stored range is 1..4.
    int startOffset = getTextRange().getStartOffset();

    for (int i = 0; i < strings.length; i++) {
      result[i] = strings[i].getTextRange().shiftRight(-startOffset);
    }
    return result;
  }

  @NotNull
  @Override
  public JSExpression[] getArguments() {
    // Arguments are the child expressions, read from the stub when one is loaded and from the PSI
    // otherwise.
    return getStubOrPsiChildren(JSElementTypes.EXPRESSIONS, JSExpression.ARRAY_FACTORY);
  }

  @Override
  public PsiLanguageInjectionHost updateText(@NotNull String text) {
    // The new text is parsed in the context of this element.
    final ASTNode expr = JSChangeUtil.createExpressionWithContext(text, this);
    // If the text does not parse as a template, nothing is changed, but this element is still
    // returned.
    if (expr.getElementType() == JSStubElementTypes.STRING_TEMPLATE_EXPRESSION) {
      getNode().replaceAllChildrenToChildrenOf(expr);
    }
    return this;
  }

  @Override
  public IElementType getDelimiter() {
    return JSTokenTypes.DOLLAR;
  }
}
