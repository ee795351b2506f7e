// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter.common;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * A block of an AST node whose children are built on first request.
 */
public abstract class AbstractBlock implements ASTBlock {
  public static final List<Block> EMPTY = Collections.emptyList();

  @NotNull protected final ASTNode myNode;
  @Nullable protected final Wrap myWrap;
  @Nullable protected final Alignment myAlignment;

  private List<Block> mySubBlocks;
  private Boolean myIncomplete;

  protected AbstractBlock(@NotNull ASTNode node, @Nullable Wrap wrap, @Nullable Alignment alignment) {
    myNode = node;
    myWrap = wrap;
    myAlignment = alignment;
  }

  @NotNull
  @Override
  public TextRange getTextRange() {
    return myNode.getTextRange();
  }

  @NotNull
  @Override
  public List<Block> getSubBlocks() {
    if (mySubBlocks == null) {
      List<Block> list = buildChildren();
      mySubBlocks = list.isEmpty() ? EMPTY : list;
    }
    return mySubBlocks;
  }

  protected abstract List<Block> buildChildren();

  /**
   * Whether the blocks are built only to compute indents (not to reformat); false for a block built the ordinary way.
   */
  protected boolean isBuildIndentsOnly() {
    return false;
  }

  @Nullable
  @Override
  public Wrap getWrap() {
    return myWrap;
  }

  @Override
  public Indent getIndent() {
    return null;
  }

  @Nullable
  @Override
  public Alignment getAlignment() {
    return myAlignment;
  }

  @NotNull
  @Override
  public ASTNode getNode() {
    return myNode;
  }

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    return new ChildAttributes(getChildIndent(), getFirstChildAlignment());
  }

  @Nullable
  private Alignment getFirstChildAlignment() {
    for (Block subBlock : getSubBlocks()) {
      Alignment alignment = subBlock.getAlignment();
      if (alignment != null) return alignment;
    }
    return null;
  }

  @Nullable
  protected Indent getChildIndent() {
    return null;
  }

  /**
   * A block is incomplete when its last child is.
   */
  @Override
  public boolean isIncomplete() {
    // Here only the last sub-block decides, so a block with no sub-blocks is never incomplete; the
    // IDE decides from the block's AST node instead.
    if (myIncomplete == null) {
      List<Block> subBlocks = getSubBlocks();
      myIncomplete = !subBlocks.isEmpty() && subBlocks.get(subBlocks.size() - 1).isIncomplete();
    }
    return myIncomplete;
  }

  @Override
  public String toString() {
    return myNode.getText() + " " + getTextRange();
  }
}
