/*
 * Stub-backed variable node whose added logic decides whether the variable counts as initialised.
 * It trusts the stub when one is attached. Otherwise it checks, in order, the variable's own
 * initializer, the initializer of an enclosing destructuring pattern, and whether its declaring
 * statement is the declaration part of a for or for-in loop.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.stubs.JSVariableStubBase;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;

public class JSVariableImpl<StubT extends JSVariableStubBase<PsiT>, PsiT extends JSVariable> extends JSVariableBaseImpl<StubT, PsiT> implements StubBasedPsiElement<StubT> {

  public JSVariableImpl(final ASTNode node) {
    super(node);
  }

  /**
   * Uses the default VARIABLE element type; subclasses pass their own type through the protected
   * constructor.
   */
  public JSVariableImpl(final StubT stub) {
    super(stub, JSStubElementTypes.VARIABLE);
  }

  protected JSVariableImpl(final StubT stub, final JSStubElementType<StubT, PsiT> type) {
    super(stub, type);
  }

  @Override
  public boolean hasInitializer() {
    final StubT stub = getGreenStub();
    if (stub != null) {
      return stub.hasInitializer();
    }
    if (getInitializer() != null) return true;
    // For b in `var {b} = o`, there is no initializer of its own, but the pattern's `= o` counts.
    if(JSDestructuringUtil.getNearestDestructuringInitializer(this) != null) return true;
    final PsiElement varStatement = JSDestructuringUtil.getParentSkippingDestructuring(this);

    if (varStatement instanceof JSVarStatement) {
      final PsiElement container = varStatement.getParent();

      // Both checks compare by identity, so only the loop's own declaration statement qualifies.
      // In `for (var k in o)`, k reports true without any `=`, while a var statement inside the
      // loop body gets no such treatment.
      if ((container instanceof JSForStatement && ((JSForStatement)container).getVarDeclaration() == varStatement)||
          (container instanceof JSForInStatement && ((JSForInStatement)container).getDeclarationStatement() == varStatement) ) {
        return true;
      }
    }
    return false;
  }
}
