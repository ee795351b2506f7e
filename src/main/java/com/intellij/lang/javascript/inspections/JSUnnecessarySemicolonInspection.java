/*
 * Reports empty statements, that is stray semicolons, and offers a fix that deletes them. Empty
 * statements directly under a loop or an if are left alone, as is a semicolon at the very start of
 * a top-level file. Because it implements CleanupLocalInspectionTool, it can also run as part of
 * code cleanup.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSEmptyStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.TreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSUnnecessarySemicolonInspection extends JSInspection implements CleanupLocalInspectionTool {

    @Override
    @NotNull
    public String getDisplayName() {
        return JSBundle.message("js.unnecessary.semicolon.inspection.name");
    }

    @NotNull
    protected JSElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
        final JSElementVisitor visitor = new JSElementVisitor() {
            public void visitJSEmptyStatement(JSEmptyStatement node) {
                final PsiElement parent = node.getParent();
                // An empty statement directly under a loop or an if stands as its body, as in
                // while (x());, so it is not reported.
                if (parent instanceof JSLoopStatement) {
                    return;
                } else if (parent instanceof JSIfStatement) {
                    return;
                }

                // a semicolon preceded only by whitespace and comments at the start of a top-level file is allowed
                if (parent instanceof JSFile && parent.getContext() == null) {
                    PsiElement current = node;
                    PsiElement next;

                    // Walks back over whitespace and comments; reaching the file's first child
                    // means nothing else precedes the semicolon.
                    while((next = current.getPrevSibling()) != null && (next instanceof PsiWhiteSpace || next instanceof PsiComment)) {
                        current = next;
                    }

                    if (parent.getFirstChild() == current) {
                        return;
                    }
                }
                ASTNode statementNode = node.getNode();
                final ASTNode child;
                // When the statement node has exactly one child, the whole statement is
                // highlighted and removed; otherwise the last semicolon token inside it is used.
                if (statementNode.getFirstChildNode() == statementNode.getLastChildNode() && statementNode.getFirstChildNode() != null) {
                    child = statementNode;
                } else {
                    child = TreeUtil.findChildBackward(statementNode, JSTokenTypes.SEMICOLON);
                }
                // If no semicolon token is found, nothing is reported.
                if (child != null) {
                    final LocalQuickFixAndIntentionActionOnPsiElement fix =
                            JSFixFactory.getInstance().removeASTNodeFix("js.unnecessary.semicolon.fix.name", true, child.getPsi(),
                                                                        child.getPsi());
                    holder.registerProblem(child.getPsi(), JSBundle.message("js.unnecessary.semicolon.problem"), ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new LocalQuickFix[]{fix});
                }
            }
        };
        return visitor;
    }
}
