/*
 * Supplies alignment to the children of binary expressions when multiline binary alignment is
 * enabled. getInstance reuses the current factory if it was built for the same operator sign. A
 * chain like a + b + c therefore shares one alignment across its nested expressions. A different
 * operator gets a new factory with its own alignment.
 */
package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBinaryOperatorAlignmentFactory implements ASTNodeBasedAlignmentFactory {

  /**
   * Operator sign of the expression this factory was built for; it is null when the node was not a
   * binary expression.
   */
  private final IElementType myOperatorType;
  private final CommonCodeStyleSettings myJSCommonSettings;
  private final Alignment myAlignment;

  @Nullable
  public static JSBinaryOperatorAlignmentFactory getInstance(@NotNull final ASTNode binaryExpression,
                                                             @Nullable final ASTNodeBasedAlignmentFactory currentFactory,
                                                             @NotNull final CommonCodeStyleSettings jsCommonSettings) {
    final IElementType binaryOperatorType = getBinaryOperatorType(binaryExpression);
    // Matching is by identity of the operator type. Two non-binary nodes (both null) also count as
    // a match and reuse the factory.
    if (currentFactory instanceof JSBinaryOperatorAlignmentFactory) {
      final IElementType currentType = ((JSBinaryOperatorAlignmentFactory)currentFactory).myOperatorType;
      if (currentType == binaryOperatorType) {
        return (JSBinaryOperatorAlignmentFactory)currentFactory;
      }
    }
    return new JSBinaryOperatorAlignmentFactory(binaryExpression, jsCommonSettings);
  }

  private JSBinaryOperatorAlignmentFactory(@NotNull final ASTNode binaryExpression,
                                           @NotNull final CommonCodeStyleSettings jsCommonSettings) {
    // Created without backward shift, unlike the import and property alignments.
    myAlignment = Alignment.createAlignment();
    myOperatorType = getBinaryOperatorType(binaryExpression);
    myJSCommonSettings = jsCommonSettings;
  }

  @Override
  public Alignment getAlignment(@NotNull final ASTNode child) {
    // Every child of a binary expression gets the alignment, operands and operator tokens alike.
    if (myJSCommonSettings.ALIGN_MULTILINE_BINARY_OPERATION) {
      ASTNode parent = child.getTreeParent();
      if (parent != null && parent.getElementType() == JSElementTypes.BINARY_EXPRESSION) {
        return myAlignment;
      }
    }

    return null;
  }

  @Nullable
  private static IElementType getBinaryOperatorType(ASTNode node) {
    if (node.getPsi() instanceof JSBinaryExpression) {
      return (((JSBinaryExpression)node.getPsi()).getOperationSign());
    }
    return null;
  }
}
