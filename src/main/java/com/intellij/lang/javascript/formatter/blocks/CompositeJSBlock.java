/*
 * Composite JavaScript formatting block that wraps already-built child blocks with a spacing
 * strategy and an optional indent. The constructor takes the dialect and settings from a
 * JSBlockContext once. When a new child is inserted at a given index, getChildAttributes uses the
 * parent element type to pick that child's indent.
 */
package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.formatting.Block;
import com.intellij.formatting.BlockEx;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.formatter.JSBlockContext;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.webcore.formatter.CompositeBlock;
import com.intellij.webcore.formatter.SpacingStrategy;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeJSBlock extends CompositeBlock implements BlockEx {
  @NotNull private final IElementType myParentElementType;
  @NotNull private final Language myLanguage;
  @NotNull private final CommonCodeStyleSettings myCommonSettings;
  @NotNull private final JSCodeStyleSettings myCustomSettings;

  public CompositeJSBlock(@NotNull List<Block> childBlocks,
                          @NotNull SpacingStrategy spacingStrategy,
                          @Nullable Indent indent,
                          @NotNull IElementType parentElementType,
                          @NotNull JSBlockContext blockContext) {
    super(childBlocks, spacingStrategy, indent);
    myParentElementType = parentElementType;
    myLanguage = blockContext.getDialect();
    myCommonSettings = blockContext.getCommonSettings();
    myCustomSettings = blockContext.getDialectSettings();
  }

  @NotNull
  @Override
  public ChildAttributes getChildAttributes(int index) {
    // In a package statement, children get no indent only when INDENT_PACKAGE_CHILDREN is 0. Any
    // other value falls through to the normal indent below.
    if (myParentElementType == JSStubElementTypes.PACKAGE_STATEMENT &&
        myCustomSettings.INDENT_PACKAGE_CHILDREN == 0) {
      return new ChildAttributes(Indent.getNoneIndent(), null);
    }
    if (myParentElementType == JSElementTypes.SWITCH_STATEMENT) {
      // Inside a switch, the indent for position index depends on the block just before it, so
      // case labels and statements within a case can be indented differently.
      JSBlock previousJSBlock = JSBlock.getPreviousJSBlock(getSubBlocks(), index);
      return new ChildAttributes(JSBlock.calculateIndentInSwitch(previousJSBlock, myCommonSettings), null);
    }
    return new ChildAttributes(Indent.getNormalIndent(), null);
  }

  @Nullable
  @Override
  public Language getLanguage() {
    // Returns the dialect taken from the block context, which may be a JavaScript dialect rather
    // than the base language.
    return myLanguage;
  }
}
