/*
 * Represents a JavaScript for statement and finds each part of its header by walking the node's
 * direct children in order, using semicolons and the closing parenthesis as separators. The
 * initialization is the first expression before the first semicolon. The condition is the first
 * expression between the first and second semicolons, and the update is the first expression after
 * the second. The body is the first statement after the closing parenthesis. Name resolution
 * offers variables declared in the header only when the lookup starts inside this statement.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSForStatementImpl extends JSStatementImpl implements JSForStatement {
    public JSForStatementImpl(IElementType elementType) {
        super(elementType);
    }

    @Override
    public JSVarStatement getVarDeclaration() {
        // Searches direct children by element type rather than by position, so the first var
        // statement anywhere among them is returned.
        final ASTNode node = getNode().findChildByType(JSElementTypes.VAR_STATEMENT);
        return (JSVarStatement)(node != null ? node.getPsi() : null);
    }

    @Override
    public JSExpression getInitialization() {
        ASTNode child = this.getNode().getFirstChildNode();

        while (child != null) {
            // A semicolon reached before any expression means the slot is empty, so for (; i < n;
            // i++) yields null instead of the condition.
            if (child.getElementType() == JSTokenTypes.SEMICOLON) return null;
            if (JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(child.getElementType())) return (JSExpression)child.getPsi();
            child = child.getTreeNext();
        }
        return null;
    }

    @Override
    public JSExpression getCondition() {
        ASTNode child = this.getNode().getFirstChildNode();

        int semicolonCount = 0;
        while (child != null) {
            if (child.getElementType() == JSTokenTypes.SEMICOLON) {
                // The second semicolon closes the condition slot, so for (i = 0;; i++) returns
                // null rather than picking up i++.
                if (++semicolonCount == 2) return null;
            }
            else if (semicolonCount == 1 && JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(child.getElementType())) {
                return (JSExpression)child.getPsi();
            }
            child = child.getTreeNext();
        }
        return null;
    }

    @Override
    public JSExpression getUpdate() {
        ASTNode child = this.getNode().getFirstChildNode();
        int semicolonCount = 0;
        while (child != null) {
            // Counting continues past the second semicolon, so in for (a; b; c) a is seen at count
            // 0, b at 1, and c at 2 is returned.
            if (child.getElementType() == JSTokenTypes.SEMICOLON) semicolonCount++;
            else if (semicolonCount == 2 && JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(child.getElementType())) {
                return (JSExpression)child.getPsi();
            }
            child = child.getTreeNext();
        }
        return null;
    }

    @Override
    public JSStatement getBody() {
        ASTNode child = this.getNode().getFirstChildNode();
        boolean passedRParen = false;
        while (child != null) {
            // Statements inside the header, such as a var statement, come before the parenthesis
            // and are therefore never taken as the body.
            if (child.getElementType() == JSTokenTypes.RPAR) {
                passedRParen = true;
            }
            else if (passedRParen && JSExtendedLanguagesTokenSetProvider.STATEMENTS.contains(child.getElementType())) {
                return (JSStatement)child.getPsi();
            }
            child = child.getTreeNext();
        }
        return null;
    }

    @Override
    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
        // A null lastParent means the lookup arrives from outside the loop, so header variables
        // are not offered and true lets the walk continue.
        if (lastParent != null) {
            final JSVarStatement declaration = getVarDeclaration();
            if (declaration != null) {
                // A var declaration takes precedence, and its result is returned directly without
                // consulting the initialization.
                return declaration.processDeclarations(processor, state, lastParent, place);
            }

            final JSExpression initialization = getInitialization();
            if (initialization != null) {
                // Passing null as lastParent makes the initialization process its declarations as
                // if entered from outside, not from one of its own children.
                return initialization.processDeclarations(processor, state, null, place);
            }
        }
        return true;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        // Only JavaScript-aware visitors get the for-specific callback; any other visitor sees a
        // generic element.
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor)visitor).visitJSForStatement(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
