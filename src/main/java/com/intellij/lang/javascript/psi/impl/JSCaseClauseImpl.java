/*
 * Implements one case or default clause of a switch statement on top of the parsed tree. A clause
 * counts as default when it has a default keyword child, and a default clause then reports no case
 * expression. The statements under the clause come from the block statement helper, and the owning
 * switch is found through the element's context.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCaseClauseImpl extends JSElementImpl implements JSCaseClause {
    public JSCaseClauseImpl(IElementType elementType) {
        super(elementType);
    }

    @Override
    public boolean isDefault() {
        return getNode().findChildByType(JSTokenTypes.DEFAULT_KEYWORD) != null;
    }

    @Override
    @Nullable
    public JSExpression getCaseExpression() {
        // A default clause always returns null here, so callers cannot tell a default clause from
        // a case clause with a missing expression by this value alone.
        if (isDefault()) {
            return null;
        }
        // The first child in the expression set is taken as the value tested by the case.
        ASTNode node = getNode().findChildByType(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
        return node != null ? (JSExpression) node.getPsi() : null;
    }

    @Override
    @NotNull
    public JSSourceElement[] getStatementListItems() {
        return JSBlockStatementImpl.getInnerStatements(this);
    }

    @Override
    @Nullable
    public JSSwitchStatement getSwitchStatement() {
        // Uses the context rather than the parent, and returns null whenever that context is not a
        // switch statement.
        PsiElement context = getContext();
        return context instanceof JSSwitchStatement ? (JSSwitchStatement) context : null;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof JSElementVisitor) {
            ((JSElementVisitor) visitor).visitJSCaseClause(this);
        } else {
            visitor.visitElement(this);
        }
    }
}
