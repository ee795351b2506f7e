package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDefaultAssignmentStub;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code export default <expression>}: the module exports the value of the expression as its
 * default; a named class or function written there is also declared in the module.
 */
public class ES6ExportDefaultAssignmentImpl extends JSStubElementImpl<ES6ExportDefaultAssignmentStub>
  implements ES6ExportDefaultAssignment, JSSuppressionHolder {

  public ES6ExportDefaultAssignmentImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public ES6ExportDefaultAssignmentImpl(@NotNull final ES6ExportDefaultAssignmentStub stub) {
    super(stub, ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6ExportDefaultAssignment(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public JSExpression getExpression() {
    // Only the first child of an expression type is taken.
    final ASTNode node = getNode().findChildByType(JSElementTypes.EXPRESSIONS);
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  /**
   * The exported element, read from the stubs when there are any.
   */
  @Override
  @Nullable
  public JSElement getStubSafeElement() {
    // Uses the stub when loaded, so the exported element is found without parsing.
    return JSStubBasedPsiTreeUtil.findStubSafeChildExpression(this);
  }

  /**
   * The class or function of {@code export default class A {}} or
   * {@code export default function f() {}}, when it has a name.
   */
  @Override
  @Nullable
  public JSNamedElement getNamedElement() {
    final JSElement element = getStubSafeElement();
    // An anonymous export default class {} or function () {} gives null, so it declares no name in
    // the module.
    return element instanceof JSNamedElement && ((JSNamedElement)element).getName() != null ? (JSNamedElement)element : null;
  }

  @Override
  @Nullable
  public String getInitializerReference() {
    final ES6ExportDefaultAssignmentStub stub = getGreenStub();
    // The stub keeps the exported identifier, so the text is read without parsing.
    if (stub != null) return stub.getExpressionAsIdentifier();
    return ES6PsiUtil.getInitializerReference(this);
  }

  /**
   * The type of what is exported; for a class, the class itself (its static side).
   */
  @Override
  @Nullable
  public JSType getJSType() {
    final JSElement element = getStubSafeElement();
    // A class exports its constructor, so its static side is the type, not its instances.
    if (element instanceof JSClass) return ((JSClass)element).getStaticJSType();
    // Any other element that is not an expression has no type here.
    return element instanceof JSExpression ? JSResolveUtil.getExpressionJSType((JSExpression)element) : null;
  }

  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    final JSNamedElement namedElement = getNamedElement();
    // Nothing is declared when the export has no name; a lookup coming up from inside the named
    // element does not get that element again from here.
    return namedElement == null || lastParent == namedElement || processor.execute(namedElement, state);
  }
}
