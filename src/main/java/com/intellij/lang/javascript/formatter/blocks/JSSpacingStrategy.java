/*
 * Computes the spacing between two adjacent formatter blocks in JavaScript code. Composite blocks
 * are first unwrapped recursively to the sub-blocks that touch the gap. The chained-call spacing
 * from the superclass is then consulted first. Only when it gives nothing is the injected
 * processor applied to the two underlying AST nodes.
 */
package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.formatter.FormattableInjectedBlockInJS;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlTagBlock;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.formatter.chainedMethods.ChainedBlocksSpacingStrategy;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSpacingStrategy extends ChainedBlocksSpacingStrategy {

  /**
   * Dialect settings, read only for the chained-call dot placement.
   */
  private final JSCodeStyleSettings myJSCodeStyleSettings;
  /**
   * Per-node spacing rule, applied to the AST nodes of both blocks after the superclass declines.
   */
  private final BiFunction<? super ASTNode, ? super ASTNode, ? extends Spacing> myProcessor;

  public JSSpacingStrategy(@NotNull final JSCodeStyleSettings dialectSettings,
                           @NotNull final CommonCodeStyleSettings commonSettings,
                           @NotNull final BiFunction<? super ASTNode, ? super ASTNode, ? extends Spacing> processor) {
    super(commonSettings);
    myJSCodeStyleSettings = dialectSettings;
    myProcessor = processor;
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull final Block child2) {
    // The gap after a composite block is decided by its last sub-block, and the gap before one by
    // its first sub-block. Recursion continues through nested composites until both sides are
    // leaves.
    if (child1 instanceof CompositeJSBlock) {
      return getSpacing(ContainerUtil.getLastItem(child1.getSubBlocks()), child2);
    }
    else if (child2 instanceof CompositeJSBlock) {
      return getSpacing(child1, child2.getSubBlocks().get(0));
    }

    Spacing superSpacing = super.getSpacing(child1, child2);

    if (superSpacing != null) return superSpacing;

    // The processor needs AST nodes, so both blocks must be one of the node-backed kinds below. A
    // null child1 fails the test and yields null.
    if (canComputeSpacing(child1) && canComputeSpacing(child2)) {
      return myProcessor.apply(((ASTBlock)child1).getNode(), ((ASTBlock)child2).getNode());
    }

    return null;
  }

  private static boolean canComputeSpacing(final Block block) {
    return (block instanceof JSBlock || block instanceof XmlTagBlock || block instanceof FormattableInjectedBlockInJS);
  }

  /**
   * Supplies the superclass with the dialect's chained-call dot-on-new-line option.
   */
  protected boolean isDotOnNewLine() {
    return myJSCodeStyleSettings.CHAINED_CALL_DOT_ON_NEW_LINE;
  }
}
