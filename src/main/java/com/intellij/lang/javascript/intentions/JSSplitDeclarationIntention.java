/*
 * Splits a declaration statement that declares several variables into one statement per variable,
 * each reusing the original keyword text and the file's semicolon style. isAvailable accepts only
 * a statement with more than one variable, not directly under a TypeScript enum and with no
 * destructuring child. invoke walks the variables in order, inserting each one's leading comments
 * and then its rebuilt statement after the element inserted just before, so the output keeps
 * source order, and finally deletes the original statement.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public  class JSSplitDeclarationIntention extends JavaScriptIntention {

  public JSSplitDeclarationIntention() {
    setText(JSBundle.message("js.split.into.multiple.declarations"));
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;
    final JSVarStatement varStatement = PsiTreeUtil.getParentOfType(element, JSVarStatement.class);
    // A statement directly under a TypeScript enum is excluded, as is one with a destructuring
    // child, and a single variable leaves nothing to split.
    return varStatement != null &&
           !(varStatement.getParent() instanceof TypeScriptEnum) &&
           PsiTreeUtil.getChildOfType(varStatement, JSDestructuringElement.class) == null &&
           varStatement.getVariables().length > 1;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final JSVarStatement varStatementOld = PsiTreeUtil.getParentOfType(element, JSVarStatement.class);
    assert varStatementOld != null;
    // The keyword text is copied as is, so each new statement keeps the same kind of declaration
    // as the original.
    String varModifier = varStatementOld.getVarKeyword().getText();
    String semicolon = JSCodeStyleSettings.getSemicolon(element.getContainingFile());

    JSVariable[] declared = varStatementOld.getVariables();

    // prev is the insertion anchor: each new element is added right after it and then becomes the
    // new anchor, so all new elements land after the old statement and in source order.
    PsiElement prev = varStatementOld;
    for (JSVariable variable : declared) {

      List<PsiComment> comments = collectLeadingComments(variable);
      // The doc comment is removed from the tree, but its text is still read below and prepended
      // to this variable's own new statement.
      JSDocComment docComment = getDocComment(variable, varStatementOld);
      if (docComment != null) {
        docComment.delete();
      }
      String docText = docComment != null ? docComment.getText() + "\n" : "";

      for (PsiComment comment : comments) {
        PsiElement commentElement = psiFromText(prev, comment.getText());
        prev = addElement(commentElement, prev);
      }

      // For example, `let a = 1, b;` with a semicolon style of ";" yields `let a = 1;` and then
      // `let b;`.
      PsiElement replacement = psiFromText(element, docText + varModifier + " " + variable.getText() + semicolon);
      prev = addElement(replacement, prev);
    }
    // Deleted last because the first insertion uses the old statement as its anchor.
    varStatementOld.delete();
  }

  @Nullable
  private static PsiElement psiFromText(@NotNull PsiElement context, @NotNull String text) {
    return JSChangeUtil.createJSTreeFromTextWithContext(text, context).getPsi();
  }

  @NotNull
  private static List<PsiComment> collectLeadingComments(@NotNull JSVariable variable) {
    List<PsiComment> comments = new ArrayList<>();
    PsiElement prev = variable.getPrevSibling();
    while (prev instanceof PsiComment || prev instanceof PsiWhiteSpace) {
      if (prev instanceof PsiComment) {
        comments.add((PsiComment)prev);
      }
      prev = prev.getPrevSibling();
    }
    return ContainerUtil.reverse(comments);
  }

  @NotNull
  private static PsiElement addElement(@Nullable PsiElement element, @NotNull PsiElement prev) {
    if (element == null) return prev;
    return prev.getParent().addAfter(element, prev);
  }

  @Nullable
  public static JSDocComment getDocComment(@NotNull JSVariable variable, @NotNull JSVarStatement varStatement) {
    JSVariable[] declared = varStatement.getVariables();
    final PsiElement commentOwner = declared.length > 0 && declared [0] == variable ? varStatement : variable;

    return PsiTreeUtil.getChildOfType(commentOwner, JSDocComment.class);
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.split.declarations");
  }
}
