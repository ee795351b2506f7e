/*
 * Implements a JavaScript function expression. Most queries read the green stub when one is
 * present and otherwise compute the answer from the syntax tree. When the function has no name of
 * its own, naming, namespace and icon queries fall back to the element the function initializes,
 * which JSPsiImplUtils.getInitializedElement finds. For resolution, the function's own name is
 * offered only to its direct children, and the outer-declarations hook contributes nothing.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionExpressionImpl<StubT extends JSFunctionExpressionStub<?>> extends JSFunctionBaseImpl<StubT> implements JSFunctionExpression {

  public JSFunctionExpressionImpl(final ASTNode node) {
    super(node);
  }

  public JSFunctionExpressionImpl(final StubT stub, final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor)visitor).visitJSFunctionExpression(this);
        } else {
            visitor.visitElement(this);
        }
  }

  @Override
  public JSExpression replace(final JSExpression newExpr) {
    return JSChangeUtil.replaceExpression(this, newExpr);
  }

  @Nullable
  @Override
  public PsiElement getOwnNameIdentifier() {
    PsiElement parent = getParent();
    // When the parent is a property with no colon token, this function reports no name identifier
    // of its own, even if one exists in its node.
    if (parent instanceof JSProperty && parent.getNode().findChildByType(JSTokenTypes.COLON) == null) {
      return null;
    }
    ASTNode nameIdentifier = JSPsiImplUtils.findNameIdentifierOfFunction(getNode(), true);
    return nameIdentifier != null ? nameIdentifier.getPsi() : null;
  }

  /**
   * Prefers the function's own name identifier and otherwise uses the name identifier of the
   * element it initializes. It returns null when neither exists.
   */
  public ASTNode findNameIdentifier() {
    final PsiElement ownNameIdentifier = getOwnNameIdentifier();
    if (ownNameIdentifier != null) return ownNameIdentifier.getNode();
    final JSQualifiedNamedElement assignedTo = getElementAssignedTo();
    if (assignedTo != null) {
      return assignedTo.findNameIdentifier();
    }
    return null;
  }

  @Override
  public void delete() throws IncorrectOperationException {
    final PsiElement parent = getParent();
    // With an assignment parent, the assignment's left operand is deleted and super.delete is not
    // called on this function.
    if (parent instanceof JSAssignmentExpression) {
      ((JSAssignmentExpression)parent).getLOperand().delete();
    } else {
      super.delete();
    }
  }

    @Override
  public Icon getIcon(int flags) {
    final PsiElement context = getContext();
    // An export assignment context gets the plain function icon and takes priority over any
    // element this function initializes.
    if (context instanceof JSExportAssignment) {
      return PlatformIcons.FUNCTION_ICON;
    }
    final JSQualifiedNamedElement assignedTo = getElementAssignedTo();
    if (assignedTo != null) {
        return assignedTo.getIcon(flags);
    }
    // Used only when the function neither sits in an export assignment nor initializes an element.
    return blendFlags(PlatformIcons.METHOD_ICON, true, false);
  }

  public boolean isGetProperty() {
    // The stub answer avoids loading the tree. Without a stub, either the inherited check or a get
    // keyword found as an access identifier in this node makes the function a getter.
    JSFunctionStubBase stub = getGreenStub();
    if (stub != null) {
      return stub.isGetProperty();
    }
    return super.isGetProperty() || JSPropertyImpl.findAccessNodeAsIdentifier(JSTokenTypes.GET_KEYWORD, getNode()) != null;
  }

  public boolean isSetProperty() {
    JSFunctionStubBase stub = getGreenStub();
    if (stub != null) {
        return stub.isSetProperty();
    }
    // Mirrors isGetProperty, using the set keyword.
    return super.isSetProperty() || JSPropertyImpl.findAccessNodeAsIdentifier(JSTokenTypes.SET_KEYWORD, getNode()) != null;
  }


  @Nullable
  public JSQualifiedName getNamespace() {
    JSFunctionStubBase stub = getGreenStub();
    if (stub != null) {
      return stub.getNamespace();
    }
    final JSQualifiedNamedElement baseElement = getElementAssignedTo();
    if (baseElement != null) {
      // Without a stub or an initialized element, the namespace is null. getJSNamespace instead
      // falls back to the superclass value.
      return baseElement.getNamespace();
    }
    return null;
  }

  public boolean isNamespaceExplicitlyDeclared() {
    JSFunctionStubBase stub = getGreenStub();
    if (stub != null) {
      return stub.isNamespaceExplicitlyDeclared();
    }
    final JSQualifiedNamedElement baseElement = getElementAssignedTo();
    return baseElement != null && baseElement.isNamespaceExplicitlyDeclared();
  }

  @NotNull
  public JSNamespace getJSNamespace() {
    JSFunctionStubBase stub = getGreenStub();
    if (stub != null) {
      return stub.getJSNamespace();
    }
    final JSQualifiedNamedElement baseElement = getElementAssignedTo();
    if (baseElement != null) {
      return baseElement.getJSNamespace();
    }
    return super.getJSNamespace();
  }

  protected boolean processInnerAndBodyDeclarations(@NotNull PsiScopeProcessor processor,
                                                    @NotNull ResolveState state,
                                                    PsiElement lastParent,
                                                    @NotNull PsiElement place,
                                                    ResolveProcessor.ProcessingOptions funInternalDefsProcessingOptions) {
    // Inner and body declarations are offered first, so they reach the processor before the
    // function's own name. A false result stops resolution and is passed up.
    if (!super.processInnerAndBodyDeclarations(processor, state, lastParent, place, funInternalDefsProcessingOptions)) return false;

    if (lastParent != null &&
        lastParent.getParent() == this) {
      // the function's own name is visible from its direct children
      if (getOwnNameIdentifier() != null && !processor.execute(this, state)) return false;
    }

    return true;
  }

  protected boolean processOuterDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, @NotNull PsiElement place) {
    // Always returns true without visiting anything, so nothing outside the function is offered
    // through this hook and the walk continues.
    return true;
  }

  @Override
  public boolean isAnonymousFunctionCall() {
    JSFunctionStubBase stub = getGreenStub();
    if (stub != null) {
      return stub.isAnonymousFunCall();
    }
    // Without a stub, the function counts as an anonymous call only when JSSymbolUtil finds a call
    // for it.
    return JSSymbolUtil.getAnonymousFunCall(this) != null;
  }

  @Nullable
  public JSQualifiedNamedElement getElementAssignedTo() {
    return JSPsiImplUtils.getInitializedElement(this);
  }

  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    JSFunctionStubBase stub = getGreenStub();
    if (stub != null) {
      return stub.isClassOrInterface();
    }
    // A function that initializes some element is never treated as a class or interface. Only
    // other functions defer to the inherited check.
    if (JSPsiImplUtils.getInitializedElement(this) != null) {
      return JSElementBase.ClassOrInterface.NONE;
    }
    return super.isClassOrInterface();
  }


  @Override
  public boolean isShorthandArrowFunction() {
    JSFunctionExpressionStub funExStub = (JSFunctionExpressionStub)getGreenStub();
    if (funExStub != null) {
      return funExStub.isShorthandArrowFunction();
    }
    // Without a stub, the shorthand check is made on the syntax tree through JSPsiImplUtils.
    // isArrowFunction follows the same pattern.
    return JSPsiImplUtils.isShorthandArrowFunction(this);
  }

  @Override
  public boolean isArrowFunction() {
    JSFunctionExpressionStub funExStub = (JSFunctionExpressionStub)getGreenStub();
    if (funExStub != null) {
      return funExStub.isArrowFunction();
    }
    return JSPsiImplUtils.isArrowFunction(this);
  }
}
