/*
 * Implements a catch clause, with accessors that take the first child of the matching type for the
 * parameter, the binding and the body. processDeclarations makes the catch binding visible to name
 * resolution, but only from inside the block, whether the binding is a single parameter or a
 * destructuring pattern. delete removes the node straight from its parent node.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.util.JSDestructuringVisitor;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCatchBlockImpl extends JSElementImpl implements JSCatchBlock {
    public JSCatchBlockImpl(IElementType elementType) {
        super(elementType);
    }

    @Override
    @Nullable
    public JSParameter getParameter() {
        ASTNode node = getNode().findChildByType(JSStubElementTypes.FORMAL_PARAMETER);
        return node != null ? (JSParameter) node.getPsi() : null;
    }

    @Override
    public JSInitializerOwner getInitializerOwner() {
        ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.INITIALIZER_OWNERS);
        return node != null ? (JSInitializerOwner) node.getPsi() : null;
    }

    @Override
    public JSStatement getStatement() {
        ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.STATEMENTS);
        return node != null ? (JSStatement) node.getPsi() : null;
    }

    @Override
    public boolean hasParameter() {
        // Checks for an opening parenthesis token, so catch { } with no binding gives false,
        // whether or not a parameter node was parsed.
        return getNode().findChildByType(JSTokenTypes.LPAR) != null;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor) visitor).visitJSCatchBlock(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @Override
    public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                       @NotNull ResolveState state,
                                       PsiElement lastParent,
                                       @NotNull PsiElement place) {
        // A null lastParent means the lookup comes from outside the clause, where the catch
        // binding must not be visible, so nothing is reported.
        if (lastParent != null) {
            JSInitializerOwner initializerOwner = getInitializerOwner();
            if (initializerOwner instanceof JSParameter) {
                // The processor's own result is returned, so false stops the scope walk.
                return processor.execute(initializerOwner, state);
            } else if (initializerOwner != null) {
                // For a destructured binding such as catch ({message, code}), each parameter is
                // reported in turn. The Ref lets the anonymous visitor update the result, and once
                // the processor returns false, the remaining parameters are skipped.
                final Ref<Boolean> result = Ref.create(true);

                initializerOwner.accept(new JSDestructuringVisitor() {
                    // The override is left empty so that plain variables inside the pattern are
                    // not reported and only parameter nodes are.
                    @Override
                    public void visitJSVariable(JSVariable node) {}

                    @Override
                    public void visitJSParameter(JSParameter node) {
                        if (result.get()) {
                            // Each parameter is passed with a fresh initial state, not the state
                            // given to this method.
                            result.set(processor.execute(node, ResolveState.initial()));
                        }
                    }
                });
                return result.get();
            }
        }
        // Returning true lets resolution go on to outer scopes.
        return true;
    }

    @Override
    public void delete() throws IncorrectOperationException {
        ASTNode astNode = getNode();
        // Removes the node from its parent's children directly, without any other cleanup step.
        astNode.getTreeParent().removeChild(astNode);
    }
}
