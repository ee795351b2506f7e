package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.BlockEx;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.formatter.JSBlockContext;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The block the formatter builds for most JavaScript nodes. It tells the formatter its dialect,
 * so settings of the right language are used for it, and lays out chains of calls.
 */
public class JSBlockEx extends JSBlock implements BlockEx {
  /**
   * Only passes its arguments on; the alignment factory is shared with the blocks built for the
   * children.
   */
  public JSBlockEx(@NotNull ASTNode node,
                   @Nullable Alignment alignment,
                   @Nullable Indent indent,
                   @Nullable Wrap wrap,
                   @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory,
                   @NotNull JSBlockContext jsBlockContext) {
    super(node, alignment, indent, wrap, sharedAlignmentFactory, jsBlockContext);
  }

  @Nullable
  @Override
  public Language getLanguage() {
    // This is the context's dialect, not a fixed language, so each dialect's code style settings
    // apply to its blocks.
    return myBlockContext.getDialect();
  }

  @Override
  protected boolean isChainedCallsFormattingSupported() {
    // Always on for blocks of this class, whatever node they are built for.
    return true;
  }
}
