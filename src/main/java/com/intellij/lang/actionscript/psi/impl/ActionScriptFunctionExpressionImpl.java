/*
 * Supplies the ActionScript behaviour of a function expression node on top of the generic
 * JavaScript implementation. Outer-scope lookup first goes through the shared ActionScript
 * function precondition check, and the declared return type element is taken from the
 * declaration's type annotation.
 */
package com.intellij.lang.actionscript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.psi.ActionScriptPsiImplUtil;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

public class ActionScriptFunctionExpressionImpl extends JSFunctionExpressionImpl<JSFunctionExpressionStub<?>> {

    public ActionScriptFunctionExpressionImpl(final ASTNode node) {
        super(node);
    }

    public ActionScriptFunctionExpressionImpl(final JSFunctionExpressionStub stub, final IStubElementType type) {
        super(stub, type);
    }

    @Override
    protected boolean processOuterDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, @NotNull PsiElement place) {
        // When the shared precondition check answers true, outer scopes are not walked and true is
        // returned, which tells the processor to keep resolving elsewhere; otherwise the inherited
        // lookup runs.
        if (ActionScriptResolveUtil.checkProcessFunctionPreconditions(this, processor, state, place)) return true;
        return super.processOuterDeclarations(processor, state, place);
    }

    @Override
    public PsiElement getReturnTypeElement() {
        // The return type comes from the type written on the declaration rather than from inferred
        // returns.
        return ActionScriptPsiImplUtil.getTypeElementFromDeclaration(this);
    }
}
