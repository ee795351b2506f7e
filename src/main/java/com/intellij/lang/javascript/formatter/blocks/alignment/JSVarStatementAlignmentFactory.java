/*
 * Supplies formatter alignments so that identifiers and '=' signs in JavaScript variable
 * declarations line up in columns. When the setting is 2, it also lines up the '=' signs of
 * consecutive assignment statements. getAlignment is called once per child node, and the two
 * alignment fields are shared across calls, so children must arrive in document order. At the
 * first real child of each statement, resetAlignmentIfNeeded keeps or replaces these alignments,
 * depending on the setting and on the statement directly above.
 */
package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSVarStatementAlignmentFactory implements ASTNodeBasedAlignmentFactory {
  /**
   * Shared by every '=' in the current group; when a group ends, a new object replaces it rather
   * than changing this one.
   */
  private Alignment myEqualsSignAlignment;
  private Alignment myIdentifierAlignment;
  @JSCodeStyleSettings.VarStatementAlignment
  private final int mySettingsValue;

  public JSVarStatementAlignmentFactory(JSCodeStyleSettings jsCodeStyleSettings) {
    resetAlignments();
    // Copied once at construction, so later changes to the settings object do not affect this
    // factory.
    mySettingsValue = jsCodeStyleSettings.ALIGN_VAR_STATEMENTS;
  }

  @Override
  public Alignment getAlignment(@NotNull ASTNode child) {
    IElementType childType = child.getElementType();

    // 0 means no alignment of var statements
    if (mySettingsValue != 0) {
      ASTNode parent = child.getTreeParent();
      if (parent != null) {
        IElementType parentType = parent.getElementType();

        // An '=' inside a declarator or destructuring element joins the group's column with no
        // reset check here, because the reset already ran when the statement's first child was
        // visited.
        if ((JSElementTypes.BODY_VARIABLES.contains(parentType) ||
             JSExtendedLanguagesTokenSetProvider.DESTRUCTURING_ELEMENTS.contains(parentType)) &&
            child.getElementType() == JSTokenTypes.EQ) {
          return myEqualsSignAlignment;
        }
        else if (JSElementTypes.VAR_STATEMENTS.contains(parentType)) {
          resetAlignmentIfNeeded(parent, child);
          // The var keyword, ';', ',' and the statement's first child are excluded, so in 'var a =
          // 1, bb = 2' the two declarators share one column.
          if (!JSTokenTypes.VAR_MODIFIERS.contains(childType) &&
              childType != JSTokenTypes.SEMICOLON && childType != JSTokenTypes.COMMA &&
              parent.getFirstChildNode() != child) {
            return myIdentifierAlignment;
          }
        }
        else if (mySettingsValue == 2 &&
                 parentType == JSStubElementTypes.ASSIGNMENT_EXPRESSION) {
          ASTNode statement = parent.getTreeParent();
          if (isAssignmentExpression(statement)) {
            resetAlignmentIfNeeded(statement, child);
            if (childType == JSTokenTypes.EQ) {
              return myEqualsSignAlignment;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Does nothing unless child is the statement's first non-comment, non-whitespace child, so the
   * decision is made once per statement.
   */
  private void resetAlignmentIfNeeded(@NotNull ASTNode statement, @NotNull ASTNode child) {
    int statementStart = getStatementStartSkipComments(statement);
    if (statementStart == -1) return;

    if (statementStart != child.getTextRange().getStartOffset()) return;

    if (JSElementTypes.VAR_STATEMENTS.contains(statement.getElementType())) {
      myIdentifierAlignment = Alignment.createAlignment();
      // Every var statement gets a fresh identifier alignment; with setting 1 its '=' alignment is
      // fresh too, so '=' signs only line up inside a single statement.
      if (mySettingsValue == 1) {
        myEqualsSignAlignment = Alignment.createAlignment(true);
        return;
      }
    }

    // A var or assignment statement directly above continues the group; anything else, a blank
    // line, or no previous node starts a new one.
    ASTNode beforeStatement = getPreviousSiblingIfClose(statement);
    if (beforeStatement == null ||
        (!isAssignmentExpression(beforeStatement) &&
         !JSElementTypes.VAR_STATEMENTS.contains(beforeStatement.getElementType()))) {
      resetAlignments();
    }
  }

  @Nullable
  protected static ASTNode getPreviousSiblingIfClose(@NotNull ASTNode statement) {
    ASTNode prev = statement.getTreePrev();
    if (prev instanceof PsiWhiteSpace) {
      if (StringUtil.getLineBreakCount(prev.getChars()) > 1) return null;
      prev = prev.getTreePrev();
    }
    if (prev != null) {
      if (prev.getElementType() == JSTokenTypes.END_OF_LINE_COMMENT) {
        // Can be connected statements with end of line comment
         prev = prev.getTreePrev();
         if (prev instanceof PsiWhiteSpace) {
           if (StringUtil.getLineBreakCount(prev.getChars()) > 1) return null;
           prev = prev.getTreePrev();
         }
      }
    }
    else {
      return null;
    }

    return prev;
  }

  private static boolean isAssignmentExpression(@NotNull final ASTNode node) {
    if (node.getElementType() == JSElementTypes.EXPRESSION_STATEMENT) {
      final ASTNode child = node.getFirstChildNode();
      return child != null && child.getElementType() == JSStubElementTypes.ASSIGNMENT_EXPRESSION;
    }

    return false;
  }

  private void resetAlignments() {
    myEqualsSignAlignment = Alignment.createAlignment(true);
    myIdentifierAlignment = Alignment.createAlignment();
  }

  /**
   * Returns -1 when the statement has only comments and whitespace, and the caller then skips the
   * reset.
   */
  private static int getStatementStartSkipComments(@NotNull ASTNode statement) {
    for (ASTNode child = statement.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      PsiElement psiElement = child.getPsi();
      if (!(psiElement instanceof PsiComment) && !(psiElement instanceof PsiWhiteSpace)) {
        return child.getTextRange().getStartOffset();
      }
    }
    return -1;
  }
}
