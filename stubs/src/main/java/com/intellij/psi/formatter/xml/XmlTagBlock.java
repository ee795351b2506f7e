// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter.xml;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.psi.formatter.common.AbstractBlock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The block of a tag: one child block for each non-blank child node.
 */
public class XmlTagBlock extends AbstractBlock {
  protected final XmlFormattingPolicy myXmlFormattingPolicy;
  @Nullable private final Indent myIndent;

  public XmlTagBlock(@NotNull ASTNode node, @Nullable Wrap wrap, @Nullable Alignment alignment,
                     @NotNull XmlFormattingPolicy policy, @Nullable Indent indent) {
    super(node, wrap, alignment);
    myXmlFormattingPolicy = policy;
    myIndent = indent;
  }

  @Override
  protected List<Block> buildChildren() {
    // Each non-blank child becomes a plain tag block with no indent, unlike the IDE's, which
    // builds separate text, attribute and nested-tag blocks.
    List<Block> result = new ArrayList<>();
    for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getTextLength() > 0 && !child.getText().isBlank()) {
        result.add(new XmlTagBlock(child, null, null, myXmlFormattingPolicy, Indent.getNoneIndent()));
      }
    }
    return result;
  }

  @Nullable
  @Override
  public Indent getIndent() {
    return myIndent;
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    // Null here; the IDE's tag block computes spacing.
    return null;
  }

  @Override
  public boolean isLeaf() {
    return myNode.getFirstChildNode() == null;
  }
}
