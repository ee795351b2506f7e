package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Aligns a multiline conditional ({@code a ? b : c}): the "?" and ":" signs with each other, and
 * the two branches with each other, when the code style aligns ternary operations. The operands
 * are the children of the given types (expressions, or types for conditional types).
 */
public class JSConditionalExpressionAlignmentFactory implements ASTNodeBasedAlignmentFactory {
  private final CommonCodeStyleSettings mySettings;
  private final TokenSet myOperandTypes;
  /**
   * Backward shift is allowed, so earlier signs or branches move right to line up with later ones.
   * Every conditional asked through one instance shares these two alignments.
   */
  private final Alignment mySignAlignment = Alignment.createAlignment(true);
  private final Alignment myBranchAlignment = Alignment.createAlignment(true);

  public JSConditionalExpressionAlignmentFactory(@NotNull CommonCodeStyleSettings settings, @NotNull TokenSet operandTypes) {
    mySettings = settings;
    myOperandTypes = operandTypes;
  }

  @Nullable
  @Override
  public Alignment getAlignment(@NotNull ASTNode child) {
    // The setting is read on each call, not stored.
    if (!mySettings.ALIGN_MULTILINE_TERNARY_OPERATION) return null;
    IElementType childType = child.getElementType();
    if (childType == JSTokenTypes.QUEST || childType == JSTokenTypes.COLON) return mySignAlignment;
    ASTNode parent = child.getTreeParent();
    // the condition itself starts the expression and is not aligned
    if (myOperandTypes.contains(childType) && parent != null && parent.getFirstChildNode() != child) return myBranchAlignment;
    return null;
  }
}
