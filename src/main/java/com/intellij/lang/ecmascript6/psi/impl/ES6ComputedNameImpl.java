/*
 * Models a bracketed computed name such as `[expr]`. getExpression finds the first significant
 * node after '['. The property-name and reference-name views are derived from that expression, or
 * read straight from the stub when one is present so the tree need not be loaded. Both views
 * return null for expressions they cannot express as a plain string.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ComputedNameStub;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ComputedNameImpl extends JSStubElementImpl<ES6ComputedNameStub> implements ES6ComputedName, StubBasedPsiElement<ES6ComputedNameStub> {
  public ES6ComputedNameImpl(final ASTNode node) {
    super(node);
  }

  public ES6ComputedNameImpl(final ES6ComputedNameStub element) {
    super(element, ES6ElementTypes.COMPUTED_NAME);
  }

  @Nullable
  @Override
  public JSExpression getExpression() {
    final ASTNode node = ES6ComputedNameImpl.this.getNode();
    // With no '[' child there is no computed expression, and null is returned.
    final ASTNode lBracket = node.findChildByType(JSTokenTypes.LBRACKET);
    if (lBracket != null) {
      // Whitespace and comments after '[' are skipped; the first other node is checked.
      ASTNode next = lBracket.getTreeNext();
      while (next != null && (next.getPsi() instanceof PsiWhiteSpace || next.getPsi() instanceof PsiComment)) {
        next = next.getTreeNext();
      }
      // Only the first significant node is checked; in `[]` it is ']', so null is returned rather
      // than searching further.
      if (next != null && JSElementTypes.EXPRESSIONS.contains(next.getElementType())) {
        return (JSExpression)next.getPsi();
      }
    }
    return null;
  }

  @Nullable
  @Override
  public String getExpressionAsPropertyName() {
    final ES6ComputedNameStub stub = getGreenStub();
    if (stub != null) {
      return stub.getExpressionAsPropertyName();
    }

    final JSExpression expression = getExpression();
    if (JSPsiImplUtils.isSymbolRef(expression)) {
      // A symbol reference keeps its source text inside brackets, so text X yields "[X]", which
      // keeps it apart from a string key with the same text.
      return "[" + expression.getText() + "]";
    }

    if (expression instanceof JSLiteralExpression) {
      final String value = ((JSLiteralExpression)expression).getStringValue();
      if (value != null) {
        // A string literal yields its value, so `['foo']` gives foo without quotes.
        return value;
      }
      if (((JSLiteralExpression)expression).isNumericLiteral()) {
        // A numeric literal has no string value here and yields its raw text, so `[1e3]` gives
        // "1e3", not "1000".
        return expression.getText();
      }
    }
    // Any other expression, such as a call, has no static property name.
    return null;
  }

  @Nullable
  @Override
  public String getExpressionAsReferenceName() {
    final ES6ComputedNameStub stub = getGreenStub();
    if (stub != null) {
      return stub.getExpressionAsReferenceName();
    }
    final JSExpression expression = getExpression();
    // Only expressions that JSSymbolUtil accepts as accurate references yield their text; anything
    // else gives null.
    if (JSSymbolUtil.isAccurateReferenceExpression(expression)) {
      return expression.getText();
    }
    return null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6ComputedName(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
