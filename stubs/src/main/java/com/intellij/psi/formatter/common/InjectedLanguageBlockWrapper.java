// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter.common;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.BlockEx;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of injected code shown in the host file: its range is shifted by the offset of the injection.
 */
public class InjectedLanguageBlockWrapper implements BlockEx {
  private final Block myOriginal;
  private final int myOffset;
  private final TextRange myRange;
  @Nullable private final Indent myIndent;
  @Nullable private final Language myLanguage;
  private List<Block> myBlocks;

  public InjectedLanguageBlockWrapper(@NotNull Block original, int offset, @Nullable TextRange range, @Nullable Indent indent,
                                     @Nullable Language language) {
    myOriginal = original;
    myOffset = offset;
    myRange = range;
    myIndent = indent;
    myLanguage = language;
  }

  @NotNull
  public Block getOriginal() {
    return myOriginal;
  }

  @NotNull
  @Override
  public TextRange getTextRange() {
    TextRange range = myOriginal.getTextRange();
    if (myRange != null) {
      range = range.intersection(myRange);
      if (range == null) range = new TextRange(myRange.getStartOffset(), myRange.getStartOffset());
    }
    int start = myOffset - (myRange != null ? myRange.getStartOffset() : 0);
    return range.shiftRight(start);
  }

  @Nullable
  @Override
  public Language getLanguage() {
    return myLanguage;
  }

  @NotNull
  @Override
  public List<Block> getSubBlocks() {
    // This stub wraps each child that meets the range, as it stands. The IDE's wrapper instead
    // returns the original children unwrapped when the offset is 0 and there is no range, and with
    // a range it descends into children that only partly overlap it.
    if (myBlocks == null) {
      myBlocks = new ArrayList<>();
      for (Block block : myOriginal.getSubBlocks()) {
        if (myRange == null || myRange.intersects(block.getTextRange())) {
          myBlocks.add(new InjectedLanguageBlockWrapper(block, myOffset, myRange, null, myLanguage));
        }
      }
    }
    return myBlocks;
  }

  @Nullable
  @Override
  public Wrap getWrap() {
    return myOriginal.getWrap();
  }

  @Nullable
  @Override
  public Indent getIndent() {
    return myIndent != null ? myIndent : myOriginal.getIndent();
  }

  @Nullable
  @Override
  public Alignment getAlignment() {
    return myOriginal.getAlignment();
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    if (child1 instanceof InjectedLanguageBlockWrapper) child1 = ((InjectedLanguageBlockWrapper)child1).myOriginal;
    if (child2 instanceof InjectedLanguageBlockWrapper) child2 = ((InjectedLanguageBlockWrapper)child2).myOriginal;
    return myOriginal.getSpacing(child1, child2);
  }

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(int newChildIndex) {
    return myOriginal.getChildAttributes(newChildIndex);
  }

  @Override
  public boolean isIncomplete() {
    return myOriginal.isIncomplete();
  }

  @Override
  public boolean isLeaf() {
    return myOriginal.isLeaf();
  }
}
