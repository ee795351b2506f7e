/*
 * Concrete var/let/const statement node, built either from an AST node or from a stub.
 * Declarations are taken from direct children. Variables are found by a depth-first walk through
 * destructuring patterns, run either over AST nodes or over stub-or-PSI children, so the stub-safe
 * variant can avoid loading the tree. The keyword comes from the attached stub when there is one
 * and otherwise from the modifier token. let and const widen the base rule for feeding variables
 * straight to a processor. Resolution contributes nothing when ActionScriptResolveUtil reports the
 * statement should be skipped for an implicit class.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Function;
import com.intellij.util.containers.Stack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSVarStatementImpl extends JSVarStatementBase {

  public JSVarStatementImpl(final ASTNode node) {
    super(node);
  }

  public JSVarStatementImpl(final JSVarStatementStub stub) {
    super(stub, JSStubElementTypes.VAR_STATEMENT);
  }

  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor, @NotNull final ResolveState state, final PsiElement lastParent, @NotNull final PsiElement place) {
    // Returning true tells the caller to keep searching elsewhere while this statement offers
    // nothing.
    if (ActionScriptResolveUtil.weShouldSkipResolveBecauseOfImplicitClass(this)) {
      return true;
    }

    return super.processDeclarations(processor, state, lastParent, place);
  }

  /**
   * Only direct children in TOP_LEVEL_DECLARATIONS are returned, in source order, and each one's
   * PSI is cast to JSInitializerOwner. A statement with no such children yields an empty array.
   */
  @Override
  @NotNull
  public JSInitializerOwner[] getDeclarations() {
    final ASTNode[] nodes = getNode().getChildren(TOP_LEVEL_DECLARATIONS);
    final JSInitializerOwner[] declarations = JSInitializerOwner.ARRAY_FACTORY.create(nodes.length);
    for (int i = 0; i < declarations.length; i++) {
      declarations[i] = (JSInitializerOwner) nodes[i].getPsi();
    }
    return declarations;
  }

  /**
   * AST step: every child in the variable-or-container set, in source order.
   */
  private static final Function<ASTNode, List<ASTNode>> GET_VARS = element -> {
    final ASTNode[] children = element.getChildren(VARIABLES_AND_DESTRUCTURING_CONTAINERS);
    return Arrays.asList(children);
  };
  /**
   * Null tells calcVariables to descend into the node instead of collecting it.
   */
  private static final Function<ASTNode, JSVariable> TO_VAR = element -> {
    final PsiElement psi = element.getPsi();
    return psi instanceof JSVariable ? (JSVariable)psi : null;
  };

  /**
   * getStubOrPsiChildren reads the stub tree when one is present, so the walk need not load the
   * AST.
   */
  private static final Function<StubBasedPsiElementBase, List<StubBasedPsiElementBase>> GET_STUB_SAFE_VARS = element -> {
    final PsiElement[] children = element.getStubOrPsiChildren(VARIABLES_AND_DESTRUCTURING_CONTAINERS, StubBasedPsiElementBase[]::new);
    return Arrays.asList((StubBasedPsiElementBase[])children);
  };
  private static final Function<StubBasedPsiElementBase, JSVariable> TO_STUB_SAFE_VAR = element -> {
    return element instanceof JSVariable ? (JSVariable)element : null;
  };

  /**
   * Works on AST nodes, so it needs the parsed tree.
   */
  @Override
  @NotNull
  public JSVariable[] getVariables() {
    return calcVariables(getNode(), GET_VARS, TO_VAR);
  }

  /**
   * Starts the walk at this element, not its node, so stub children are used where available.
   */
  @Override
  @NotNull
  public JSVariable[] getStubSafeVariables() {
    return calcVariables(this, GET_STUB_SAFE_VARS, TO_STUB_SAFE_VAR);
  }

  /**
   * Iterative pre-order walk with an explicit stack. A node that toVar turns into a variable is
   * collected and not descended into. Any other node is replaced by its children. Nothing stops a
   * node that is neither a variable nor a container from being expanded; it simply contributes its
   * matching children.
   */
  @NotNull
  private static <T> JSVariable[] calcVariables(final T root,
                                               Function<? super T, ? extends List<T>> getChildren,
                                               Function<? super T, ? extends JSVariable> toVar){
    final Stack<T> candidates = new Stack<>();
    candidates.add(root);

    final List<JSVariable> result = new ArrayList<>();
    while (!candidates.isEmpty()) {
      final T poll = candidates.pop();
      final JSVariable jsVariable = toVar.fun(poll);
      if (jsVariable != null) {
        result.add(jsVariable);
      }
      else {
        List<T> children = getChildren.fun(poll);
        // Children are pushed in reverse so the first one is popped first, which keeps source
        // order. If the statement's children are a and a pattern holding b and c, the pops give a,
        // then the pattern, then b and c, so the result is a, b, c.
        for (int i = children.size() - 1; i >= 0; i--) {
          candidates.push(children.get(i));
        }
      }
    }

    return result.toArray(JSVariable.EMPTY_ARRAY);
  }

  @Override
  protected boolean shouldDirectProcessVariables(@NotNull final PsiScopeProcessor processor, final PsiElement lastParent) {
    // Beyond the base rule, let and const statements also offer their variables one by one, even
    // to a named ResolveProcessor arriving from outside.
    if (super.shouldDirectProcessVariables(processor, lastParent)) return true;
    final VarKeyword keyword = getVarKeyword();
    return keyword == VarKeyword.LET || keyword == VarKeyword.CONST;
  }

  @Override
  public VarKeyword getVarKeyword() {
    // When a stub is attached its stored keyword is used, so the AST need not be consulted.
    final JSVarStatementStub stub = getGreenStub();
    if (stub != null) {
      return stub.getVarKeyword();
    }

    // A statement without a modifier token yields null.
    final ASTNode keyword = getNode().findChildByType(JSTokenTypes.VAR_MODIFIERS);
    if (keyword == null) {
      return null;
    }

    final IElementType elementType = keyword.getElementType();
    if (elementType == JSTokenTypes.VAR_KEYWORD) {
      return VarKeyword.VAR;
    }
    else if (elementType == JSTokenTypes.LET_KEYWORD) {
      return VarKeyword.LET;
    }
    else if (elementType == JSTokenTypes.CONST_KEYWORD) {
      return VarKeyword.CONST;
    }
    // Any other token in VAR_MODIFIERS trips the assertion when assertions are enabled and
    // otherwise yields null.
    assert false: "unsupported var keyword " + keyword.getElementType();
    return null;
  }
}
