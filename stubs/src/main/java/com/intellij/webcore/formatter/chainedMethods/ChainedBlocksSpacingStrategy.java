// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.formatter.chainedMethods;

import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.webcore.formatter.SpacingStrategy;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No spaces around the dots of a call chain; line breaks before a dot are kept.
 */
public class ChainedBlocksSpacingStrategy implements SpacingStrategy {
  private final CommonCodeStyleSettings mySettings;

  public ChainedBlocksSpacingStrategy(@NotNull CommonCodeStyleSettings settings) {
    mySettings = settings;
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    if (child2 instanceof CallChainDotBlock) {
      return Spacing.createSpacing(0, 0, 0, mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
    }
    if (child1 instanceof CallChainDotBlock) {
      return Spacing.createSpacing(0, 0, 0, !isDotOnNewLine() && mySettings.KEEP_LINE_BREAKS, mySettings.KEEP_BLANK_LINES_IN_CODE);
    }
    return null;
  }

  protected boolean isDotOnNewLine() {
    return false;
  }
}
