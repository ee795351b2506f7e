package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.formatter.JSBlockContext;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.webcore.formatter.chainedMethods.ParameterBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameter block whose wrap and alignment are set afterwards by the chained-method layout,
 * through setParameterWrap and setAlignment.
 */
public class JSParameterBlock extends JSBlockEx implements ParameterBlock {
  private Wrap myParameterWrap;
  private Alignment myAlignment;

  public JSParameterBlock(@NotNull final ASTNode node,
                          @Nullable final Alignment childAlignment,
                          @Nullable final Indent indent,
                          @Nullable final Wrap wrap,
                          @Nullable final ASTNodeBasedAlignmentFactory sharedAlignmentFactory,
                          @NotNull final JSBlockContext jsBlockContext) {
    super(node, childAlignment, indent, wrap, sharedAlignmentFactory, jsBlockContext);
  }

  @Override
  public void setParameterWrap(@Nullable final Wrap wrap) {
    myParameterWrap = wrap;
  }

  @Override
  public void setAlignment(@Nullable Alignment alignment) {
    myAlignment = alignment;
  }

  @Nullable
  @Override
  public Wrap getWrap() {
    // Returns the wrap set by setParameterWrap, or the wrap passed to the constructor until the
    // setter is called.
    return myParameterWrap != null ? myParameterWrap : super.getWrap();
  }

  @Nullable
  @Override
  public Alignment getAlignment() {
    // Returns the alignment set by setAlignment, or the alignment passed to the constructor until
    // the setter is called.
    return myAlignment != null ? myAlignment : super.getAlignment();
  }
}
