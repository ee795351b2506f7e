/*
 * Parameter list formatting block that exposes its parameter sub-blocks to chained-method
 * formatting, which can then set their wrap and alignment.
 */
package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.formatter.JSBlockContext;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.webcore.formatter.chainedMethods.ParameterBlock;
import com.intellij.webcore.formatter.chainedMethods.ParameterListBlock;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSParameterListBlock extends JSBlockEx implements ParameterListBlock {

  public JSParameterListBlock(@NotNull ASTNode node,
                              @Nullable Alignment childAlignment,
                              @Nullable Indent indent,
                              @Nullable Wrap wrap,
                              @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory,
                              @NotNull JSBlockContext jsBlockContext) {
    super(node, childAlignment, indent, wrap, sharedAlignmentFactory, jsBlockContext);
  }


  @Override
  public List<ParameterBlock> getParameterBlocks() {
    // A new list is built on each call, keeping the order of the sub-blocks. Sub-blocks that do
    // not implement ParameterBlock are skipped, so the result may be empty.
    List<ParameterBlock> result = new ArrayList<>();
    List<Block> subBlocks = getSubBlocks();
    for (Block subBlock : subBlocks) {
      if (subBlock instanceof ParameterBlock) {
        result.add((ParameterBlock)subBlock);
      }
    }
    return result;
  }
}
