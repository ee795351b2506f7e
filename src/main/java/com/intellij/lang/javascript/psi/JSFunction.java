/*
 * A function element of the tree, backed by a stub. It joins the function item view used by type
 * evaluation with naming, attributes, scope and statement roles. Parameters come narrowed to
 * JSParameterListElement and JSParameter, and the body comes as a block or as statements. getKind
 * separates plain functions from getters, setters, constructors and decorators.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSFunction extends JSFunctionItem, JSQualifiedNamedElement, JSAttributeListOwner, JSPsiElementBase, JSExecutionScope, JSSourceElement, StubBasedPsiElement<JSFunctionStubBase<?>> {
  /**
   * A shared empty array, so code that returns no functions need not allocate one.
   */
  JSFunction[] EMPTY_ARRAY = new JSFunction[0];

  @Nullable
  JSParameterList getParameterList();

  @Override
  @NotNull
  JSParameterListElement[] getParameters();

  @Override
  @NotNull
  JSParameter[] getParameterVariables();

  @Nullable
  JSBlockStatement getBlock();

  @NotNull
  JSSourceElement[] getBody();

  @NotNull
  FunctionKind getKind();

  boolean isConstructor();

  boolean isReferencesThis();

  boolean constructorCanBeInvokedWithoutNew();

  boolean isAnonymousFunctionCall();

  boolean isArrowFunction();

  boolean isShorthandArrowFunction();

  boolean hasExplicitlyDeclaredReturnType();

  boolean useTypesFromJSDoc();

  boolean isTypeExplicitlyDeclared(JSParameter parameter);

  @Nullable
  String getReturnTypeString();

  /**
   * The kind of a function: a plain one, an accessor, a constructor or a decorator.
   */
  enum FunctionKind {
    SIMPLE, GETTER, SETTER, CONSTRUCTOR, DECORATOR
  }
}
