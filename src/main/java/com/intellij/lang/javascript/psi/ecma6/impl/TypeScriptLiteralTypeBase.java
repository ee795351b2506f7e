/*
 * Shared PSI base for TypeScript literal types, elements whose content is a single literal
 * expression. Visitors of the JavaScript kind get a dedicated callback. The literal's unquoted
 * text comes from the green stub when one is loaded, and otherwise from the parsed child
 * expression, so both paths must yield the same string.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLiteralTypeStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class TypeScriptLiteralTypeBase extends JSStubElementImpl<TypeScriptLiteralTypeStub<? extends TypeScriptLiteralType>> implements TypeScriptLiteralType, StubBasedPsiElement<TypeScriptLiteralTypeStub> {
   TypeScriptLiteralTypeBase(ASTNode node) {
      super(node);
   }

   TypeScriptLiteralTypeBase(TypeScriptLiteralTypeStub<? extends TypeScriptLiteralType> stub, IStubElementType elementType) {
      super(stub, elementType);
   }

   @Override
   public void accept(@NotNull PsiElementVisitor visitor) {
      // Visitors of the JavaScript kind are routed to their literal-type callback; any other
      // visitor gets the superclass's generic element handling.
      if (visitor instanceof JSElementVisitor) {
         ((JSElementVisitor)visitor).visitTypeScriptLiteralType(this);
      } else {
         super.accept(visitor);
      }

   }

   @Override
   @Nullable
   public final JSExpression getExpression() {
      return PsiTreeUtil.getChildOfType(this, JSExpression.class);
   }

   @Override
   @Nullable
   public final String getInnerText() {
      // A loaded green stub answers without touching the AST; without one, the text is recomputed
      // from the tree on every call.
      TypeScriptLiteralTypeStub stub = (TypeScriptLiteralTypeStub)this.getGreenStub();
      return stub != null ? stub.getInnerText() : this.doGetInnerText();
   }

   @Nullable
   protected String doGetInnerText() {
      // Unlike getExpression, this searches all descendants, not only direct children, and takes
      // the first expression found.
      JSExpression literal = PsiTreeUtil.findChildOfType(this, JSExpression.class);
      if (literal instanceof JSLiteralExpression) {
         String stringValue = ((JSLiteralExpression)literal).getStringValue();
         if (stringValue != null) {
            return stringValue;
         }
      }

      // This is the fallback when the child is not a literal or has no string value: its raw
      // source text is unquoted and unescaped. Having no expression child at all gives null.
      return literal != null ? JSStringUtil.unquoteAndUnescapeString(literal.getText()) : null;
   }
}
