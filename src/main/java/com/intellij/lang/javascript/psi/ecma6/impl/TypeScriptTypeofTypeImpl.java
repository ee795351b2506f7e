/*
 * Turns a typeof type node into a JSType. A reference text can come from the stub or from an
 * accurate reference expression with one level of parentheses removed. If there is such a text and
 * the owning declaration is not nested inside a function or block, the type is built from that
 * text alone. Otherwise the expression itself is taken from the AST, loaded on demand, and
 * wrapped. With no expression the result is the any type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeofTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOfJSTypeImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.AstLoadingFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeofTypeImpl extends JSStubElementImpl<TypeScriptTypeofTypeStub>
  implements TypeScriptTypeofType, StubBasedPsiElement<TypeScriptTypeofTypeStub> {

  public TypeScriptTypeofTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTypeofTypeImpl(TypeScriptTypeofTypeStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptTypeOfType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public @Nullable String getReferenceText() {
    TypeScriptTypeofTypeStub stub = getGreenStub();
    // Prefers the stub so the text is available without parsing the file.
    if (stub != null) return stub.getReferenceText();

    JSExpression referenceExpression = getExpression();

    // One level of parentheses is removed, so (a.b) yields a.b; any expression that is not an
    // accurate reference gives null.
    if (referenceExpression instanceof JSParenthesizedExpression) {
      referenceExpression = ((JSParenthesizedExpression)referenceExpression).getInnerExpression();
    }
    if (JSSymbolUtil.isAccurateReferenceExpression(referenceExpression)) {
      return referenceExpression.getText();
    }
    return null;
  }

  public @Nullable PsiElement getOwner() {
    // Walks up the context chain, not only the parent chain, to the nearest declaration owner or
    // type alias that holds this type.
    return PsiTreeUtil.getContextOfType(this, JSTypeDeclarationOwner.class, TypeScriptTypeAlias.class);
  }

  @Override
  public JSExpression getExpression() {
    // Takes the first child whose element type is in the expression set; the cast requires that
    // node's PSI to be a JSExpression.
    ASTNode node = getNode().findChildByType(JSElementTypes.EXPRESSIONS);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  public @NotNull JSType getJSType() {
    String referenceText = getReferenceText();
    if (referenceText != null) {
      PsiElement owner = getOwner();
      // The text-only form is used only where the owner passes canUseTypeOf; otherwise control
      // falls through to the AST path below.
      if (canUseTypeOf(owner)) {
        return new TypeScriptTypeOfJSTypeImpl(referenceText, JSTypeSourceFactory.createTypeSource(this, true));
      }
    }

    PsiFile file = getContainingFile();
    // The stub does not hold the expression, so loading the tree is explicitly allowed here even
    // when this element is stub-backed.
    JSExpression expression = AstLoadingFilter.forceAllowTreeLoading(file, () -> getExpression());
    if (expression != null) return new JSTypeofTypeImpl(expression, JSTypeSourceFactory.createTypeSource(this, true));

    return JSAnyType.get(this, true);
  }

  private static boolean canUseTypeOf(@Nullable PsiElement owner) {
    // A non-parameter owner qualifies only if no function or block statement lies in its context
    // chain.
    if (!(owner instanceof JSParameter)) {
      return PsiTreeUtil.getContextOfType(owner, JSFunction.class, JSBlockStatement.class) == null;
    }
    // A parameter sits inside its own function, so the check is applied to that declaring function
    // instead. For a parameter of a top-level function, that function has no enclosing function or
    // block, so the check passes.
    return canUseTypeOf(((JSParameter)owner).getDeclaringFunction());
  }
}
