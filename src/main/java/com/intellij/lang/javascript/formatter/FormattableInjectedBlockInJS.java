/*
 * Formats a node whose content is laid out by an injected language, by having the injected-block
 * builder supply the sub-blocks. The builder is a private subclass that wraps each injected block
 * in a BlockWrapper. That wrapper builds its own children once, on first request. It keeps only
 * those children of the wrapped block whose text range overlaps the injected range.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.psi.formatter.common.DefaultInjectedLanguageBlockBuilder;
import com.intellij.psi.formatter.common.InjectedLanguageBlockWrapper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FormattableInjectedBlockInJS extends AbstractBlock {
  private final DefaultInjectedLanguageBlockBuilder myInjectedBlockBuilder;
  private final Indent myIndent;
  private final Wrap myWrap;
  private final Alignment myAlignment;

  /**
   * The given indent is stored here rather than passed to the superclass, so getIndent reports it.
   */
  public FormattableInjectedBlockInJS(@NotNull ASTNode node,
                                      @Nullable Alignment alignment,
                                      @Nullable Indent indent,
                                      @Nullable Wrap wrap,
                                      @NotNull CodeStyleSettings settings) {
    super(node, wrap, alignment);

    myAlignment = alignment;
    myIndent = indent;
    myWrap = wrap;
    myInjectedBlockBuilder = new BlockBuilder(settings);
  }

  @Override
  @Nullable
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    // Returning null leaves spacing between injected children to the formatter's default handling.
    return null;
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  @Override
  @NotNull
  public List<Block> getSubBlocks() {
    List<Block> result = new ArrayList<>();
    // A new list is built on every call, and the injected children get a normal indent whatever
    // this block's own indent is.
    myInjectedBlockBuilder.addInjectedBlocks(result, myNode, myWrap, myAlignment, Indent.getNormalIndent());
    return result;
  }

  @Nullable
  public Wrap getWrap() {
    return myWrap;
  }

  @Nullable
  public Indent getIndent() {
    return myIndent;
  }

  @Override
  protected List<Block> buildChildren() {
    return getSubBlocks();
  }

  private static class BlockBuilder extends DefaultInjectedLanguageBlockBuilder {
    BlockBuilder(CodeStyleSettings settings) {
      super(settings);
    }

    @Override
    @NotNull
    public Block createInjectedBlock(@NotNull ASTNode node,
                                     @NotNull Block originalBlock,
                                     Indent initialIndent,
                                     int offset,
                                     TextRange range,
                                     @NotNull Language language) {
      // Every injected block is replaced by a wrapper, so children outside the injected range can
      // be filtered out later.
      return new BlockWrapper(originalBlock, offset, range, initialIndent, language);
    }
  }

  private static class BlockWrapper extends InjectedLanguageBlockWrapper {
    @NotNull private final TextRange myRange;
    private final int myOffset;
    /**
     * Null until getSubBlocks first runs, then holds the filtered children for later calls.
     */
    private List<Block> myBlocks;

    BlockWrapper(@NotNull Block original, int offset, @NotNull TextRange range, @Nullable Indent indent, @Nullable Language language) {
      super(original, offset, range, indent, language);
      myOffset = offset;
      myRange = range;
    }

    @Override
    @NotNull
    public List<Block> getSubBlocks() {
      if (myBlocks == null) {
        myBlocks = buildBlocks();
      }
      return myBlocks;
    }

    @NotNull
    private List<Block> buildBlocks() {
      final List<Block> subBlocks = getOriginal().getSubBlocks();
      // A wrapped block with no children yields the shared empty list, with no wrapper allocated.
      if (subBlocks.isEmpty()) return AbstractBlock.EMPTY;

      final ArrayList<Block> result = new ArrayList<>(subBlocks.size());
      for (Block each : subBlocks) {
        // Children that do not overlap the injected range are dropped; the rest are wrapped with
        // no indent of their own.
        if (each.getTextRange().intersects(myRange)) {
          result.add(new InjectedLanguageBlockWrapper(each, myOffset, myRange, null, getLanguage()));
        }
      }
      return result;
    }
  }
}
