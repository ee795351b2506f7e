/*
 * PSI base for a variable declaration statement. It dispatches visitors, offers declared variables
 * to scope processors during resolve, and deletes a single declaration from its statement.
 * processDeclarations either walks the statement's own variables in source order, stopping at the
 * one the lookup came from, or hands the whole statement to
 * JSResolveUtil.processDeclarationsInScope. Subclasses tune that choice by overriding
 * shouldDirectProcessVariables. The two token sets name the child types that count as direct
 * declarations and the nodes through which variables nested in destructuring patterns are reached.
 * getVarKeyword returns null here, so keyword-dependent rules take effect only where a subclass
 * overrides it.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSVarStatementBase extends JSStubbedStatementImpl<JSVarStatementStub> implements JSVarStatement {

  /**
   * Child node types that are direct declarations of the statement: plain variables or
   * destructuring elements.
   */
  protected static final TokenSet TOP_LEVEL_DECLARATIONS = TokenSet.orSet(
    JSExtendedLanguagesTokenSetProvider.DESTRUCTURING_ELEMENTS,
    JSExtendedLanguagesTokenSetProvider.VARIABLES
  );

  /**
   * Superset used to descend into patterns. It adds destructuring containers, destructuring
   * properties and the array rest element, so variables nested inside a pattern can be reached
   * from the statement.
   */
  protected static final TokenSet VARIABLES_AND_DESTRUCTURING_CONTAINERS = TokenSet.orSet(
    TOP_LEVEL_DECLARATIONS,
    JSElementTypes.DESTRUCTURING_CONTAINERS,
    JSStubElementTypes.DESTRUCTURING_PROPERTIES,
    TokenSet.create(JSStubElementTypes.DESTRUCTURING_ARRAY_REST)
  );

  public JSVarStatementBase(final ASTNode node) {
    super(node);
  }

  public JSVarStatementBase(final JSVarStatementStub node, final IStubElementType elementType) {
    super(node, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSVarStatement(this);
    } else visitor.visitElement(this);
  }

  /**
   * Returns false as soon as the processor asks to stop. On the scope-wide path a null lastParent
   * is passed on, whatever the caller gave.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    if (shouldDirectProcessVariables(processor, lastParent)) {
      return processVariables(processor, state, lastParent, place);
    }
    else {
      return JSResolveUtil.processDeclarationsInScope(this, processor, state, null, place);
    }
  }

  /**
   * Direct processing is chosen when the lookup comes from inside this statement (lastParent
   * non-null), when the processor is not a ResolveProcessor, or when a ResolveProcessor has no
   * name. In this class only a named ResolveProcessor arriving from outside takes the scope-wide
   * path.
   */
  protected boolean shouldDirectProcessVariables(@NotNull final PsiScopeProcessor processor,
                                                 final PsiElement lastParent) {
    return lastParent != null || !(processor instanceof ResolveProcessor) || (((ResolveProcessor)processor).getName() == null);
  }

  /**
   * With `var a = 1, b = a`, resolving inside b's part has lastParent b, so a is offered and the
   * loop breaks before b and anything after it.
   */
  private boolean processVariables(@NotNull final PsiScopeProcessor processor,
                                   @NotNull final ResolveState state,
                                   final PsiElement lastParent,
                                   @NotNull final PsiElement place) {
    final JSVariable[] vars = getVariables();
    for (JSVariable var : vars) {
      // The comparison is by identity. If lastParent is not one of the variables, such as a
      // destructuring container, no break happens and every variable is offered.
      if (lastParent != null && lastParent == var) break;
      if (!var.processDeclarations(processor, state, lastParent, place)) return false;
    }
    return true;
  }

  @Override
  public void clearCaches() {
    super.clearCaches();

    // The variables are plain ones or shorthand properties of a pattern, {a}; both are stub elements.
    for (JSVariable v : getVariables()) {
      ((JSStubElementImpl<?>)v).clearCaches();
    }
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    return JSUtils.getAttributeList(this);
  }

  /**
   * Null means no keyword is known at this level.
   */
  @Override
  public VarKeyword getVarKeyword() {
    return null;
  }

  /**
   * Returns true when the element's parent is a var statement and the deletion was done here.
   * Returns false for any other parent, leaving that case to the caller.
   */
  public static boolean handleChildDeletion(@NotNull JSInitializerOwner variableOrDestructuringElement) {
    final PsiElement statement = variableOrDestructuringElement.getParent();

    if (statement instanceof JSVarStatement) {
      final JSVariable[] jsVariables = ((JSVarStatement)statement).getVariables();
      // A statement with one declaration left is deleted whole, so no bare keyword is left behind.
      // Otherwise only this declaration and its separating comma are removed.
      if (((JSVarStatement)statement).getDeclarations().length == 1) {
        statement.delete();
      } else {
        JSChangeUtil.removeRangeWithRemovalOfCommas(variableOrDestructuringElement, ((JSVarStatement)statement).getDeclarations());
      }
      return true;
    }

    return false;
  }
}
