/*
 * Merges a run of neighbouring var statements that share one keyword and the same declare and
 * export modifiers into one statement that lists all their declarations.
 * findSubsequentVarStatements gathers that run around the element, and isAvailable offers the
 * action only when the run has at least two statements. invoke builds the joined text and inserts
 * it before the first statement. It then moves each old statement's comments onto the new one,
 * deletes the old statements, and finally re-indents the comments left above the result.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.NewLineEraser;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSJoinVariableStatementsIntention extends JavaScriptIntention {
  public JSJoinVariableStatementsIntention() {
    // The action text is the same bundle message as the family name.
    setText(getFamilyName());
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // get(0) below assumes a non-empty list, which holds whenever isAvailable returned true, since
    // it requires more than one statement.
    List<JSVarStatement> statements = findSubsequentVarStatements(element);
    StringBuilder newStatementBuilder = new StringBuilder();
    // Every collected statement has this keyword, because only matching keywords are collected;
    // for example "let a = 1;" and "let b;" become "let a = 1, b;".
    newStatementBuilder.append(Objects.requireNonNull(statements.get(0).getVarKeyword()).getText()).append(" ");
    // The flag spans all statements, so a separator goes before every declaration except the very
    // first one overall.
    boolean first = true;
    for (JSVarStatement statement : statements) {
      for (JSInitializerOwner variable : statement.getDeclarations()) {
        if (first) {
          first = false;
        }
        else {
          newStatementBuilder.append(", ");
        }
        newStatementBuilder.append(variable.getText());
      }
    }
    // The terminator comes from the code style settings that apply to this element.
    newStatementBuilder.append(JSCodeStyleSettings.getSemicolon(element));
    PsiElement newStatement = JSPsiElementFactory.createJSStatement(newStatementBuilder.toString(), element);
    JSVarStatement initialStatement = statements.get(0);
    // Inserting before the first old statement gives the joined statement that position; the old
    // statements are removed only afterwards.
    JSVarStatement replaced = (JSVarStatement)initialStatement.getParent().addBefore(newStatement, initialStatement);
    // Holds just the new statement and is the comment target for old statements that are not
    // single-variable ones.
    HashSet<PsiElement> elements = ContainerUtil.newHashSet(replaced);
    for (JSVarStatement statement : statements) {
      JSInitializerOwner[] declarations = statement.getDeclarations();
      // a single-variable statement keeps its comments next to that variable in the joined statement
      if (declarations.length == 1 && declarations[0] instanceof JSVariable) {
        String name = ((JSVariable)declarations[0]).getName();
        CommentsMover commentsMover = new CommentsMover(statement, true);
        // Matching is by name and stops at the first hit, so if two joined statements declare the
        // same name, both sets of comments land on the first variable.
        for (JSVariable variable : replaced.getVariables()) {
          if (Objects.equals(name, variable.getName())) {
            HashSet<PsiElement> varr = ContainerUtil.newHashSet(variable);
            commentsMover.move(varr, varr);
            break;
          }
        }
      }
      else {
        // Statements with several declarations, or with one that is not a JSVariable, move their
        // comments to the joined statement as a whole.
        CommentsMover commentsMover = new CommentsMover(statement);
        commentsMover.move(elements, elements);
      }
      // The eraser is built while the statement is still in the tree and run only after it is
      // deleted.
      NewLineEraser eraser = new NewLineEraser(statement);
      statement.delete();
      eraser.process();
    }
    // Runs last, once every old statement is gone, so the comments' final neighbours are known.
    fixCommentsIndents(editor, replaced);
  }

  // Re-indents the comments preceding the joined statement to the statement's column.
  private static void fixCommentsIndents(@NotNull Editor editor, @NotNull JSVarStatement replaced) {
    // Example: a statement starting at column 4 gives a shift of four spaces.
    LogicalPosition pos = editor.offsetToLogicalPosition(replaced.getTextOffset());
    int offsetFromLineStart = pos.column;
    String shift = StringUtil.repeat(" ", offsetFromLineStart);

    PsiElement prevSibling = replaced.getPrevSibling();
    List<PsiElement> possiblyToDelete = new ArrayList<>();
    // Walks backwards over comments and whitespace; whitespace runs are gathered and handled only
    // when a comment is found beyond them, so whitespace before the topmost comment is left
    // untouched.
    while (prevSibling instanceof PsiComment || prevSibling instanceof PsiWhiteSpace) {
      if (prevSibling instanceof PsiWhiteSpace) {
        possiblyToDelete.add(prevSibling);
      }
      else if (!possiblyToDelete.isEmpty()) {
        boolean one = true;
        // Reversed, the first element is the whitespace right after the comment; it becomes one
        // line break plus the shift and the rest of the run is deleted, leaving each comment on
        // its own line at the statement's column.
        for (PsiElement psiElement : ContainerUtil.reverse(possiblyToDelete)) {
          if (one) {
            one = false;
            psiElement.replace(JSChangeUtil.createTokenElement(psiElement, JSTokenTypes.WHITE_SPACE,
                                                               StringUtil.convertLineSeparators("\r\n") + shift));
          }
          else {
            psiElement.delete();
          }
        }
        possiblyToDelete.clear();
      }
      prevSibling = prevSibling.getPrevSibling();
    }
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // An element outside a var statement gives an empty list and a lone statement gives one entry,
    // so neither case is offered.
    return findSubsequentVarStatements(element).size() > 1;
  }

  // Collects the adjacent var statements with the same keyword and the same declare/export modifiers.
  @NotNull
  private static List<JSVarStatement> findSubsequentVarStatements(PsiElement element) {
    // Accepts an element whose direct parent is either the var statement itself or one of its
    // variables.
    PsiElement parent = element.getParent();
    JSVarStatement initial = null;
    if (parent instanceof JSVarStatement) {
      initial = (JSVarStatement)parent;
    }
    else if (parent instanceof JSVariable) {
      initial = ((JSVariable)parent).getStatement();
    }
    if (initial == null) return ContainerUtil.emptyList();
    JSVarStatement.VarKeyword initialVarKeyword = initial.getVarKeyword();
    // Statements without a keyword are never joined.
    if (initialVarKeyword == null) return ContainerUtil.emptyList();
    boolean isDeclareInitial = isDeclare(initial);
    boolean isExportInitial = isExport(initial);
    List<JSVarStatement> statements = new ArrayList<>();
    // Skipping whitespace and comments lets statements separated only by comments count as
    // adjacent; prepending at index 0 keeps source order, so with "var a; var b; var c;" and b as
    // initial the list is [a, b, c].
    PsiElement prev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(initial);
    while (prev instanceof JSVarStatement &&
           (((JSVarStatement)prev).getVarKeyword() == initialVarKeyword) &&
           isDeclareInitial == isDeclare((JSVarStatement)prev) &&
           isExportInitial == isExport((JSVarStatement)prev)) {
      statements.add(0, (JSVarStatement)prev);
      prev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(prev);
    }
    statements.add(initial);
    PsiElement next = PsiTreeUtil.skipWhitespacesAndCommentsForward(initial);
    while (next instanceof JSVarStatement &&
           (((JSVarStatement)next).getVarKeyword() == initialVarKeyword) &&
           isDeclareInitial == isDeclare((JSVarStatement)next) &&
           isExportInitial == isExport((JSVarStatement)next)) {
      statements.add((JSVarStatement)next);
      next = PsiTreeUtil.skipWhitespacesAndCommentsForward(next);
    }
    return statements;
  }

  /**
   * A missing attribute list counts as no modifier; since both flags must match, "export let a;"
   * and "let b;" are not joined.
   */
  private static boolean isDeclare(JSVarStatement initial) {
    JSAttributeList attributeList = initial.getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.DECLARE);
  }

  private static boolean isExport(JSVarStatement initial) {
    JSAttributeList attributeList = initial.getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.EXPORT);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.join.vars.intention");
  }
}
