package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * A let statement of JavaScript 1.7, "let (a = 1) {...}": the names declared in the head are
visible in the block.
 */
public class JSLetStatementImpl extends JSStatementImpl {
  /**
   * The children that declare names: the declarations of a let head and the loop heads of a
   * comprehension.
   */
  private static final TokenSet DECLARING_CHILDREN = TokenSet.create(JSElementTypes.VAR_STATEMENT, JSElementTypes.FOR_IN_STATEMENT);

  public JSLetStatementImpl(final IElementType elementType) {
    super(elementType);
  }

  /**
   * The names the construct declares in its head are visible only inside it.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // A null lastParent means the search did not come from inside this statement; the names of its
    // head are visible only inside, so none are offered.
    if (lastParent == null) return true;
    // Each head child is asked in tree order, and the first one that stops the processor ends the
    // walk.
    for (ASTNode child : getNode().getChildren(DECLARING_CHILDREN)) {
      final PsiElement psi = child.getPsi();
      // The child the search came up through has already been searched on the way up.
      if (psi == lastParent) continue;
      // A null lastParent makes the child offer all its declarations; false means the processor
      // wants no more.
      if (!psi.processDeclarations(processor, state, null, place)) return false;
    }
    return true;
  }
}
