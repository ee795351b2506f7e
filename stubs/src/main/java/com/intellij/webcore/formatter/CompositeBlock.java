// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A block that groups other blocks; its range spans theirs.
 */
public class CompositeBlock implements Block {
  private final List<Block> mySubBlocks;
  private final SpacingStrategy mySpacingStrategy;
  @Nullable private final Indent myIndent;

  public CompositeBlock(@NotNull List<Block> subBlocks, @NotNull SpacingStrategy spacingStrategy, @Nullable Indent indent) {
    mySubBlocks = subBlocks;
    mySpacingStrategy = spacingStrategy;
    myIndent = indent;
  }

  @NotNull
  @Override
  public TextRange getTextRange() {
    return new TextRange(mySubBlocks.get(0).getTextRange().getStartOffset(),
                         mySubBlocks.get(mySubBlocks.size() - 1).getTextRange().getEndOffset());
  }

  @NotNull
  @Override
  public List<Block> getSubBlocks() {
    return mySubBlocks;
  }

  @Nullable
  @Override
  public Wrap getWrap() {
    return null;
  }

  @Nullable
  @Override
  public Indent getIndent() {
    return myIndent;
  }

  @Nullable
  @Override
  public Alignment getAlignment() {
    return null;
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    return mySpacingStrategy.getSpacing(child1, child2);
  }

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    return new ChildAttributes(Indent.getNoneIndent(), null);
  }

  @Override
  public boolean isIncomplete() {
    return mySubBlocks.get(mySubBlocks.size() - 1).isIncomplete();
  }

  @Override
  public boolean isLeaf() {
    return false;
  }
}
