/*
 * Flow function declarations, including bodiless declare forms, are built on the TypeScript
 * function base. Visitors see them as ordinary JavaScript function declarations, and the parameter
 * list comes from the plain JavaScript parameter-list element. Each declaration looks at the
 * source element directly after it and directly before it. A neighbour that also implements the
 * overloads mixin becomes the next or previous overload candidate, so consecutive declarations of
 * one function can be chained together.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.ecma6.FlowJSFunction;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionBaseImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptOverloadsMixin;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.FlowJSFunctionStub;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function declaration in a Flow file, typed by Flow annotations; declarations without a body
 * ({@code declare function f(x: number): void;}) make up overloads.
 */
public class FlowJSFunctionImpl extends TypeScriptFunctionBaseImpl<FlowJSFunctionStub, FlowJSFunction>
  implements FlowJSFunction, JSFunctionDeclaration, JSSuppressionHolder, TypeScriptOverloadsMixin {

  public FlowJSFunctionImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public FlowJSFunctionImpl(@NotNull final FlowJSFunctionStub stub, @NotNull final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript visitors get the function-declaration callback, so code written for plain
    // declarations also runs on Flow ones; any other visitor gets the generic element callback.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFunctionDeclaration(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /**
   * Flow functions use the JavaScript parameter list.
   */
  @Override
  public JSParameterList getParameterList() {
    return getStubOrPsiChild(JSStubElementTypes.PARAMETER_LIST);
  }

  @Override
  public boolean isOptional() {
    // Declarations are never reported as optional, unlike the signature class, which reads a
    // question mark after the name.
    return false;
  }

  @Override
  @Nullable
  public Icon getIcon(final int flags) {
    return JSFunctionImpl.getFunctionIcon(this, flags);
  }

  @Override
  @Nullable
  public TypeScriptOverloadsMixin doGetNextOverloadCandidate() {
    // Reads the following source element stub-safely; an element that cannot take part in
    // overloads yields null, which ends the chain in that direction.
    final JSSourceElement next = TypeScriptOverloadsMixin.getSourceElementStubSafely(this, true);
    return next instanceof TypeScriptOverloadsMixin ? (TypeScriptOverloadsMixin)next : null;
  }

  @Override
  @Nullable
  public TypeScriptOverloadsMixin doGetPrevOverloadCandidate() {
    // Same lookup as the forward one, in the backward direction.
    final JSSourceElement prev = TypeScriptOverloadsMixin.getSourceElementStubSafely(this, false);
    return prev instanceof TypeScriptOverloadsMixin ? (TypeScriptOverloadsMixin)prev : null;
  }
}
