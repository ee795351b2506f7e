/*
 * Implements the comma operator as a binary expression, with dispatch to the comma-specific
 * visitor callback. Scope processing is delegated to the same static helper that assignment
 * expressions use.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSCommaExpressionImpl extends JSBinaryExpressionImpl implements JSCommaExpression {
    public JSCommaExpressionImpl(IElementType elementType) {
        super(elementType);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        // Visitors for this language get the comma-specific callback, and any other visitor gets
        // the generic element callback.
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor) visitor).visitJSCommaExpression(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @Override
    public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                       @NotNull ResolveState state,
                                       PsiElement lastParent,
                                       @NotNull PsiElement place) {
        // Shares the helper with assignments, so declarations in the operands are handled by the
        // same rule as in an assignment, and a false result stops the scope walk.
        return JSAssignmentExpressionImpl.processBinaryExpressionDeclarations(this, processor, state, lastParent, place);
    }
}
