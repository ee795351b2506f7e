package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Element type of the nodes that are functions of some kind.
 */
public abstract class JSFunctionElementTypeBase<StubT extends JSStubElement<?>, PsiT extends JSFunction> extends JSStubElementType<StubT, PsiT> {
  public JSFunctionElementTypeBase(@NonNls @NotNull String debugName) {
    super(debugName);
  }

  /**
   * A function declared among the statements of another function is local to it and is no symbol.
   */
  @Override
  public boolean shouldIndexSymbol(@NotNull PsiT psi) {
    final PsiElement parent = psi.getParent();
    // A function anywhere but directly in a statement list is indexed, whatever encloses it.
    if (!(parent instanceof JSStatementList)) return true;
    // Walks contexts, not only parents, up from the statement list; at file level there is no
    // function, so the function is indexed.
    return PsiTreeUtil.getContextOfType(parent, JSFunction.class, false) == null;
  }
}
