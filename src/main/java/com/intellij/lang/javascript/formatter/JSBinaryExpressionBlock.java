/*
 * Lays out a binary expression as one flat run of operands and operator signs, even when the
 * expression is nested, such as a + b - c. The block flattens the nested binary expressions
 * beneath it and hands each piece back to the block context to be built. Each piece gets a shared
 * continuation or no indent, an alignment from the shared factory when one exists, and a wrap
 * picked by the code-style options for binary operations. The setters let a caller replace the
 * wrap and alignment after construction, and the getters report those values.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.blocks.JSBlock;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.formatter.chainedMethods.ParameterBlock;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBinaryExpressionBlock extends JSBlock implements ParameterBlock {

  private final boolean myShouldIndentChildren;
  private final CommonCodeStyleSettings myCommonSettings;
  private Wrap myWrap;
  private Alignment myAlignment;

  public JSBinaryExpressionBlock(@NotNull final ASTNode child,
                                 @Nullable final Alignment alignment,
                                 @Nullable final Indent indent,
                                 @Nullable final Wrap wrap,
                                 final boolean shouldIndentChildren,
                                 @Nullable final ASTNodeBasedAlignmentFactory alignmentFactory,
                                 @NotNull final JSBlockContext jsBlockContext) {
    super(child, alignment, indent, wrap, alignmentFactory, jsBlockContext);
    myWrap = wrap;
    myAlignment = alignment;
    myShouldIndentChildren = shouldIndentChildren;
    // These settings supply both the wrap mode and whether the sign goes on the next line, both of
    // which buildChildren reads.
    myCommonSettings = jsBlockContext.getCommonSettings();
  }

  @Override
  @NotNull
  public List<Block> buildChildren() {
    final ArrayList<ASTNode> subExpressions = new ArrayList<>();
    // For a + b + c, where the left operand is itself a binary expression, this yields the flat
    // list a, +, b, +, c.
    collectExpressions(myNode, subExpressions);

    final Indent childIndent =
      myShouldIndentChildren ? Indent.getSmartIndent(Indent.Type.CONTINUATION) : Indent.getNoneIndent();

    // In wrap-every-item mode every wrapped piece shares one wrap, so if one breaks they all
    // break.
    final Wrap sharedWrap = JSFormatterUtil.shouldWrapEveryItem(myCommonSettings.BINARY_OPERATION_WRAP) ?
                            Wrap.createWrap(CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM, true) : null;
    final ASTNode first = subExpressions.get(0);

    final List<Block> blocks = ContainerUtil.map(subExpressions, child -> {
      final boolean isFirst = child == first;
      final Alignment childAlignment = mySharedAlignmentFactory != null ? mySharedAlignmentFactory.getAlignment(child) : null;
      final Wrap childWrap = getChildWrap(child, isFirst, sharedWrap);
      return myBlockContext.createBlock(child, childWrap, childAlignment, childIndent, mySharedAlignmentFactory, this);
    });
    return blocks;
  }

  /**
   * Computes wrap for each particular sub-block.
   *
   * @param child      child node
   * @param isFirst    true if the child is the first expression in the group
   * @param sharedWrap shared wrap among children (non-null if every item should be wrapped, null otherwise)
   * @return computed wrap
   */
  @Nullable
  private Wrap getChildWrap(@NotNull ASTNode child, boolean isFirst, @Nullable Wrap sharedWrap) {
    final boolean isOperationSign = JSExtendedLanguagesTokenSetProvider.OPERATIONS.contains(child.getElementType());
    if (!isFirst && isOperationSign == myCommonSettings.BINARY_OPERATION_SIGN_ON_NEXT_LINE) {
      // With the sign on the next line, each operator after the first piece gets the wrap, so
      // lines break before it; otherwise each operand gets it. For a + b + c with the option off,
      // b and c are wrapped. Without a shared wrap, each piece gets its own new wrap.
      return ObjectUtils.coalesce(sharedWrap, Wrap.createWrap(myCommonSettings.BINARY_OPERATION_WRAP, true));
    }
    return null;
  }

  public void setParameterWrap(@Nullable Wrap parameterWrap) {
    // This replaces the wrap stored here, which is what getWrap returns.
    myWrap = parameterWrap;
  }

  public void setAlignment(@Nullable Alignment alignment) {
    myAlignment = alignment;
  }

  @Nullable
  @Override
  public Alignment getAlignment() {
    return myAlignment;
  }

  @Nullable
  @Override
  public Wrap getWrap() {
    return myWrap;
  }

  /**
   * The walk goes depth-first in source order, so pieces appear as they do in the text.
   */
  private static void collectExpressions(@NotNull ASTNode rootNode, @NotNull ArrayList<ASTNode> results) {
    for (ASTNode child = rootNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (JSElementTypes.BINARY_EXPRESSION == child.getElementType()) {
        collectExpressions(child, results);
      }
      else {
        // Whitespace and zero-length nodes are skipped, so no block is made for them.
        if (child.getElementType() != JSTokenTypes.WHITE_SPACE && child.getTextRange().getLength() > 0) results.add(child);
      }
    }
  }
}
