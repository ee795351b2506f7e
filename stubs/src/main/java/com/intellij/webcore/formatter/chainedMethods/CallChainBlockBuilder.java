// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.formatter.chainedMethods;

import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.formatter.SpacingStrategy;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the blocks of a call chain ({@code a.b().c()}): the nested calls and references are flattened, and every part
 * after the first dot gets the chain's indent.
 */
public abstract class CallChainBlockBuilder {
  private final ASTNode myNode;
  private final SpacingStrategy mySpacingStrategy;
  private final Indent.Type myIndentType;
  private final int myChainWrap;
  private final int myCallParametersWrap;
  private final boolean myPreferParametersWrap;
  private final boolean myAlignChainedMethods;
  private final boolean myAlignParametersInCalls;
  private final boolean myDotOnNewLine;
  private final boolean myUseGroupIndents;

  public CallChainBlockBuilder(@NotNull ASTNode node,
                               @NotNull SpacingStrategy spacingStrategy,
                               @NotNull Indent.Type indentType,
                               int chainWrap,
                               int callParametersWrap,
                               boolean preferParametersWrap,
                               boolean alignChainedMethods,
                               boolean alignParametersInCalls,
                               boolean dotOnNewLine,
                               boolean useGroupIndents) {
    myNode = node;
    mySpacingStrategy = spacingStrategy;
    myIndentType = indentType;
    myChainWrap = chainWrap;
    myCallParametersWrap = callParametersWrap;
    myPreferParametersWrap = preferParametersWrap;
    myAlignChainedMethods = alignChainedMethods;
    myAlignParametersInCalls = alignParametersInCalls;
    myDotOnNewLine = dotOnNewLine;
    myUseGroupIndents = useGroupIndents;
  }

  protected abstract boolean shouldFlatten(@NotNull IElementType elementType);

  protected abstract boolean isLeftParen(@NotNull IElementType elementType);

  protected abstract boolean isRightParen(@NotNull IElementType elementType);

  protected abstract boolean isDot(@NotNull IElementType elementType);

  protected abstract boolean isIdentifier(@NotNull IElementType elementType);

  protected abstract boolean isEndOfLineComment(@NotNull IElementType elementType);

  protected abstract Block createSubBlock(@NotNull ASTNode node, @NotNull Indent indent);

  @NotNull
  public List<Block> buildBlocks() {
    List<ASTNode> nodes = new ArrayList<>();
    collectNodes(myNode, nodes);
    List<Block> blocks = new ArrayList<>();
    boolean afterFirstDot = false;
    for (ASTNode node : nodes) {
      if (isDot(node.getElementType())) afterFirstDot = true;
      // In this stub only the indent type shapes the blocks, and the wrap, alignment and
      // dot-on-new-line options given to the constructor are never read, while the IDE's builder
      // applies them to the chain.
      Indent indent = afterFirstDot && myIndentType == Indent.Type.CONTINUATION ? Indent.getContinuationIndent() : Indent.getNoneIndent();
      blocks.add(createSubBlock(node, indent));
    }
    return blocks;
  }

  private void collectNodes(@NotNull ASTNode node, @NotNull List<ASTNode> result) {
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == TokenType.WHITE_SPACE || child.getTextLength() == 0) continue;
      if (shouldFlatten(child.getElementType())) {
        collectNodes(child, result);
      }
      else {
        result.add(child);
      }
    }
  }
}
