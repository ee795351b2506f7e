// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter.common;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Builds the blocks of the code injected into a host element.
 */
public class DefaultInjectedLanguageBlockBuilder {
  @NotNull
  private final CodeStyleSettings mySettings;

  public DefaultInjectedLanguageBlockBuilder(@NotNull CodeStyleSettings settings) {
    mySettings = settings;
  }

  @NotNull
  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  /**
   * Adds the blocks of the code injected into the node; there is no injected code in the stand-in.
   */
  public boolean addInjectedBlocks(@NotNull List<? super Block> result, @NotNull ASTNode injectionHost, @Nullable Wrap wrap,
                                   @Nullable Alignment alignment, @Nullable Indent indent) {
    return false;
  }

  @NotNull
  public Block createInjectedBlock(@NotNull ASTNode node, @NotNull Block originalBlock, Indent indent, int offset, TextRange range,
                                   @NotNull Language language) {
    return new InjectedLanguageBlockWrapper(originalBlock, offset, range, indent, language);
  }
}
