/*
 * Gives the "=" of a default value in a parameter one alignment that is shared by every such "="
 * this factory sees; every other child gets null.
 */
package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * In a parameter list written one parameter a line, aligns the "=" of the default values, as the
 * code style aligns the "=" of variable declarations.
 */
public class JSDefaultParameterValueAlignmentFactory implements ASTNodeBasedAlignmentFactory {
  private final boolean myEnabled;
  private final Alignment myEqualsSignAlignment = Alignment.createAlignment(true);

  public JSDefaultParameterValueAlignmentFactory(@NotNull JSCodeStyleSettings settings) {
    // Any ALIGN_VAR_STATEMENTS value other than DO_NOT_ALIGN turns the alignment on; the value is
    // read once, at construction.
    myEnabled = settings.ALIGN_VAR_STATEMENTS != JSCodeStyleSettings.DO_NOT_ALIGN;
  }

  @Nullable
  @Override
  public Alignment getAlignment(@NotNull ASTNode child) {
    if (!myEnabled || child.getElementType() != JSTokenTypes.EQ) return null;
    // The "=" must be a child of a parameter whose own parent is a parameter list. Example: both
    // signs in "(a = 1, bb = 2)" get the one alignment.
    ASTNode parameter = child.getTreeParent();
    ASTNode list = parameter != null ? parameter.getTreeParent() : null;
    IElementType listType = list != null ? list.getElementType() : null;
    return listType != null && JSElementTypes.PARAMETER_LISTS.contains(listType) ? myEqualsSignAlignment : null;
  }
}
