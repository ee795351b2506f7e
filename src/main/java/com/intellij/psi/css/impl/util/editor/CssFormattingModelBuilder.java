/*
 * Builds the platform formatting model for CSS. createModel wraps either the whole file or, inside
 * an XML file, just the given element in a root block. Each block builds its child blocks lazily,
 * on the first getSubBlocks call, by visiting the children of its PSI element. The nested block
 * classes each answer two questions from the element types of neighbouring children: getSpacing,
 * for the gap between two adjacent children, and getChildAttributes, for the indent and alignment
 * of a newly typed child. CssFormattingExtension holds the common and CSS code style settings. It
 * is also the factory for root, ruleset, property, selector, media, supports and term-list blocks,
 * so a subclass can supply its own block kinds and comment rules.
 */
package com.intellij.psi.css.impl.util.editor;

import com.intellij.formatting.ASTBlock;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssSupportsCondition;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.CssTermType;
import com.intellij.psi.css.codeStyle.CssCodeStyleSettings;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.CssTermImpl;
import com.intellij.psi.css.impl.CssTokenImpl;
import com.intellij.psi.css.impl.parsing.CssMathParser;
import com.intellij.psi.css.impl.util.CssStylesheetElementTypeBase;
import com.intellij.psi.css.impl.util.completion.TimeUserLookup;
import com.intellij.psi.formatter.DocumentBasedFormattingModel;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.css.impl.CssElementTypes.*;

/**
 * The builder itself declares only createModel and createExtension; everything else here is a
 * static nested block or helper type.
 */
public class CssFormattingModelBuilder implements FormattingModelBuilder {
  /**
   * Reports no sub-blocks, whatever children its node has, so the formatter treats the node's
   * whole text as one unit and never asks it for spacing between children.
   */
  protected static class CssSimpleBlock extends CssFormatterBlock {
    public CssSimpleBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      this(node, indent, extension, null);
    }

    public CssSimpleBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension, final @Nullable Alignment alignment) {
      super(node, indent, extension, alignment, null);
    }

    @Override
    @Nullable
    public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
      return null;
    }

    @Override
    @NotNull
    public List<Block> getSubBlocks() {
      return ContainerUtil.emptyList();
    }

    @Override
    @NotNull
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      return new ChildAttributes(Indent.getNoneIndent(), null);
    }

    @Override
    public String toString() {
      return myNode.getText();
    }
  }

  /**
   * Spacing inside math expressions. Child spacing is either one space on each side of an operator
   * in a binary operation or nothing at all.
   */
  public static class CssOperationBlock extends CssFormatterBlock {
    public CssOperationBlock(final ASTNode node, final CssFormattingExtension extension) {
      super(node, Indent.getNoneIndent(), extension);
    }

    @Override
    @Nullable
    public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
      // The && binds tighter than ||, but the parentheses apply the binary-operation check to both
      // sides. So `1+2` becomes `1 + 2` only when either neighbour's type is in
      // CssMathParser.OPERATORS. Every other pair, including pairs in non-binary operations, is
      // glued with no space.
      if (myNode.getElementType() == CSS_BINARY_OPERATION && (child1 instanceof CssFormatterBlock && CssMathParser.OPERATORS.contains(((CssFormatterBlock)child1).myType) || child2 instanceof CssFormatterBlock && CssMathParser.OPERATORS.contains(((CssFormatterBlock)child2).myType))) {
        return Spacing.createSpacing(1, 1, 0, true, 0);
      }
      return Spacing.createSpacing(0, 0, 0, false, 0);
    }

    @NotNull
    @Override
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      return new ChildAttributes(Indent.getNoneIndent(), null);
    }
  }

  /**
   * Selector parts are separated by exactly one space, with existing line breaks kept, for example
   * after a comma.
   */
  public static class CssSelectorBlock extends CssFormatterBlock {

    public CssSelectorBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      super(node, indent, extension);
    }

    @Override
    @Nullable
    public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
      // A following percent sign is glued to what precedes it, so `50 %` becomes `50%`.
      if (child2 instanceof CssFormatterBlock && ((CssFormatterBlock) child2).myType == CSS_PERCENT) {
        return Spacing.createSpacing(0, 0, 0, false, 0);
      }
      return Spacing.createSpacing(1, 1, 0, true, 0);
    }

    @NotNull
    @Override
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      return new ChildAttributes(Indent.getNoneIndent(), null);
    }

    @Override
    public String toString() {
      return myNode.getText();
    }
  }

  /**
   * Spacing within a declaration-like statement such as a property or an import. Returning true
   * from shouldIndentContent makes getSubBlocks pass that flag to the child visitor.
   */
  public static class CssPropertyBlock extends CssFormatterBlock {
    public CssPropertyBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension, final @Nullable Alignment alignment,
                            final @Nullable Alignment childAlignment) {
      super(node, indent, extension, alignment, childAlignment);
    }

    @Override
    public boolean shouldIndentContent() {
      return true;
    }

    @Override
    @Nullable
    public Spacing getSpacing(@Nullable final Block child1, @NotNull final Block child2) {
      if (child1 instanceof CssFormatterBlock && child2 instanceof CssFormatterBlock) {
        final CssFormatterBlock formatterBlock = (CssFormatterBlock)child1;
        final CssFormatterBlock formatterBlock2 = (CssFormatterBlock)child2;

        final CssCodeStyleSettings settings = getCustomSettings();
        // This check comes first, so with VALUE_ALIGNMENT 1 the colon gets exactly one space
        // before it, as in `color : red`. That overrides the no-space-before-colon rule further
        // down.
        if (settings.VALUE_ALIGNMENT == 1 && formatterBlock2.myType == CSS_COLON) {
          return Spacing.createSpacing(1, 1, 0, false, 0);
        }
        else if (myExtension.isLineComment(formatterBlock.myType)) {
          return Spacing.createSpacing(0, 0, 1, true, getKeepBlankLines());
        }
        else if (formatterBlock.myType != CSS_LPAREN && formatterBlock2.myType != CSS_RPAREN) {
          // Commas get no space before them and one space after, with line breaks kept after, so
          // `a ,b` becomes `a, b`.
          if (formatterBlock2.myType == CSS_COMMA) {
            return Spacing.createSpacing(0, 0, 0, false, 0);
          }
          else if (formatterBlock.myType == CSS_COMMA) {
            return Spacing.createSpacing(1, 1, 0, true, 0);
          }
          else if (formatterBlock2.myType == CSS_LPAREN && getNode().getElementType() == CSS_IMPORT) {
            return Spacing.createSpacing(0, 1, 0, false, 0);
          }
          else {
            // Lower-cased so that unit and suffix checks also match upper-case input such as
            // `10PX`.
            final String textOfFormatterBlock2 = StringUtil.toLowerCase(formatterBlock2.myNode.getText());
            // Pairs written with no space: after a minus or asterisk; a plus next to a number or
            // identifier; before a colon, semicolon or percent sign; and a number (or XML comment
            // start) followed by an identifier. That identifier must be one
            // CssTermImpl.getTypeBySuffix maps to a known type, the literal n or x, or a time
            // suffix. For example NUMBER `10`, IDENT `px` gives `10px` when the suffix lookup
            // knows `px`.
            if (formatterBlock.myType == CSS_MINUS || formatterBlock.myType == CSS_ASTERISK
                || formatterBlock.myType == CSS_PLUS&&formatterBlock2.myType==CSS_NUMBER
                || formatterBlock.myType==CSS_IDENT&&formatterBlock2.myType==CSS_PLUS
                || formatterBlock.myType==CSS_PLUS&&formatterBlock2.myType==CSS_IDENT
                || formatterBlock2.myType == CSS_COLON || formatterBlock2.myType == CSS_SEMICOLON||formatterBlock2.myType==CSS_PERCENT ||
                ((formatterBlock.myType == CSS_NUMBER || formatterBlock.myType == XmlTokenType.XML_COMMENT_START) &&
                 formatterBlock2.myType == CSS_IDENT &&
                 (CssTermImpl.getTypeBySuffix(textOfFormatterBlock2) != CssTermType.UNKNOWN ||
                  "n".equals(textOfFormatterBlock2) ||
                  "x".equals(textOfFormatterBlock2) || TimeUserLookup.isTimeSuffix(textOfFormatterBlock2)))) {
              return Spacing.createSpacing(0, 0, 0, false, 0);
            }
            else if (formatterBlock2.myType == CSS_LPAREN) {
              // Any other opening parenthesis allows 0 or 1 spaces before it.
              return Spacing.createSpacing(0, 1, 0, false, 0);
            }
            else if (formatterBlock.myType == CSS_COLON) {
              // After a colon the setting picks exactly one space or none, and line breaks are
              // removed.
              return settings.SPACE_AFTER_COLON ? Spacing.createSpacing(1, 1, 0, false, 0) : Spacing.createSpacing(0, 0, 0, false, 0);
            }
            else {
              // The default is a single space with line breaks not kept, which joins a value that
              // was split across lines.
              return Spacing.createSpacing(1, 1, 0, false, 0);
            }
          }
        }
        else {
          return Spacing.createSpacing(0, 0, 0, true, 0);
        }
      }
      // Reached when either child is not a CssFormatterBlock, such as a LeafBlock; this block then
      // sets no spacing rule for the pair.
      return null;
    }

    @NotNull
    @Override
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      return new ChildAttributes(Indent.getNoneIndent(), null);
    }
  }

  /**
   * Ruleset, and the base for at-rule blocks. Spacing rules are tried in order and the first match
   * wins, so moving a branch changes which pairs it catches.
   */
  public static class CssRulesetBlock extends CssFormatterBlock {
    public CssRulesetBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension, final @Nullable Alignment alignment) {
      super(node, indent, extension, alignment, null);
    }

    @Override
    @Nullable
    public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
      if (child1 instanceof CssFormatterBlock && child2 instanceof CssFormatterBlock) {
        final CssFormatterBlock block1 = (CssFormatterBlock)child1;
        final CssFormatterBlock block2 = (CssFormatterBlock)child2;

        final IElementType type1 = block1.myType;
        final IElementType type2 = block2.myType;

        // Nothing is placed before a colon inside a ruleset, so `a :hover` style gaps and `color
        // :` collapse.
        if (type2 == CSS_COLON) {
          return Spacing.createSpacing(0, 0, 0, false, 0);
        }

        // Applies only when this ruleset has a selector and one neighbour is a nested ruleset with
        // a selector. The nested ruleset gets at least BLANK_LINES_AROUND_NESTED_SELECTOR + 1 line
        // feeds; with the setting at 1 that is 2 line feeds, or one blank line. The type checks
        // skip the gap right after `{`, before `}` or `;`, and between the outer selector and its
        // brace.
        if (((isRulesetWithSelector(block1.myNode) && type2 != CSS_RBRACE && type2 != CSS_SEMICOLON && type2 != null) || (isRulesetWithSelector(block2.myNode) && type1 != null && type1 != CSS_LBRACE && !(block1 instanceof CssSelectorBlock))) && isRulesetWithSelector(getNode())) {
            return Spacing.createSpacing(1, 1, getCustomSettings().BLANK_LINES_AROUND_NESTED_SELECTOR + 1, true, getKeepBlankLines());
        }

        // Other rulesets, such as those without a selector list first, only need a line break of
        // their own.
        if (type2 == CSS_RULESET || type1 == CSS_RULESET) {
          return Spacing.createSpacing(1, 1, 1, true, getKeepBlankLines());
        }

        // A property followed by a semicolon or a template-language element.
        if (block1 instanceof CssPropertyBlock && (block2.getNode() instanceof OuterLanguageElement || type2 == CSS_SEMICOLON)) {
          final PsiElement psi = block1.getNode().getPsi();
          final ASTNode node2 = block2.getNode();
            final CssCodeStyleSettings settings = getCustomSettings();

          if (psi instanceof CssDeclaration) {
            final CssTermList term = ((CssDeclaration)psi).getValue();
            // A declaration with a non-empty value ends in that value, so the semicolon is glued
            // on, as in `color: red;`.
            if (term != null && term.getTextLength() != 0) {
              return Spacing.createSpacing(0, 0, 0, false, 0);
            }
            else {
              // With an empty value the property text ends at the colon, so this gap is the space
              // after the colon. It must be one space when a non-empty template fragment follows
              // and may be 0 or 1 before a semicolon, capped at 1 when SPACE_AFTER_COLON is set.
              final int minSpaces = (node2 instanceof OuterLanguageElement && node2.getTextLength() > 0) ? 1 : 0;
              return settings.SPACE_AFTER_COLON ? Spacing.createSpacing(minSpaces, 1, 0, false, 0) : Spacing.createSpacing(0, 0, 0, false, 0);
            }
          }
          else {
            // A non-declaration property block allows 0 or 1 spaces before the semicolon or
            // template element.
            return Spacing.createSpacing(0, 1, 0, false, 0);
          }
        }

        if (type2 == CSS_SEMICOLON || type2 == CSS_COMMA) {
          return Spacing.createSpacing(0, 0, 0, false, 0);
        }

          // A comment with no newline in its text that follows anything other than a ruleset keeps
          // one space before it and may stay on the same line as the code it trails. Multi-line
          // comments fall through to the line-feed rules below.
          if (!(block1 instanceof CssRulesetBlock) && myExtension.isComment(type2) && block2.myNode.getText().indexOf('\n') == -1) {
            return Spacing.createSpacing(1, 1, 0, true, getKeepBlankLines());
          }
          else if (myExtension.isLineComment(type1)) {
          return Spacing.createSpacing(0, 0, 1, true, getKeepBlankLines());
        }
        else if (type1 == CSS_LBRACE || type1 == CSS_SEMICOLON || myExtension.isComment(type1) || type2 == CSS_RBRACE) {
          // After `{`, `;` or a comment, and before `}`: KEEP_SINGLE_LINE_BLOCKS allows zero line
          // feeds, so `a { color: red }` may stay on one line. Otherwise a line feed is forced.
          return getCustomSettings().KEEP_SINGLE_LINE_BLOCKS ? Spacing.createSpacing(0, 1, 0, true, getKeepBlankLines()) : Spacing.createSpacing(0, 1, 1, true, getKeepBlankLines());
        }
        else if (block1 instanceof CssPropertyBlock && block2 instanceof CssPropertyBlock) {
          // For two adjacent property blocks, a line feed is forced unless single-line blocks are
          // kept. In that case a single space on one line is also accepted.
          return getCustomSettings().KEEP_SINGLE_LINE_BLOCKS ? Spacing.createSpacing(1, 1, 0, true, getKeepBlankLines()) : Spacing.createSpacing(2, 2, 1, true, getKeepBlankLines());
        }
        else if (type1 == CSS_COMMA) {
          return Spacing.createSpacing(1, 1, 0, true, 0);
        }
        else if (type2 == CSS_LBRACE) {
          // A brace here is one not caught by the nested-ruleset rule, such as the one after a
          // selector; its spacing comes from the brace settings.
          return getSpacingBeforeLBrace();
        }
        else if (type2 == XmlTokenType.XML_COMMENT_CHARACTERS || type2 == XmlTokenType.XML_COMMENT_START) {
          return Spacing.createSpacing(0, 0, 0, false, 0);
        }
        else if (type1 == CSS_LPAREN || type2 == CSS_LPAREN || type2 == CSS_RPAREN || ((block1 instanceof CssSimpleBlock || block1 instanceof CssSelectorBlock) &&block2.getNode() instanceof OuterLanguageElement)) {
          // Parentheses, and a template element after a simple or selector block, allow 0 or 1
          // spaces.
          return Spacing.createSpacing(0, 1, 0, false, 0);
        }
        else if (child1 instanceof CssBadAtRuleBlock && child2 instanceof CssRulesetBlock || child1 instanceof CssRulesetBlock && child2 instanceof CssBadAtRuleBlock ||
                 child1 instanceof CssBadAtRuleBlock && type2 == CssElementTypes.CSS_DECLARATION) {
          // A bad at-rule next to a ruleset, or before a declaration, gets exactly one line feed;
          // keepLineBreaks is false, so additional existing breaks are removed.
          return Spacing.createSpacing(1, 1, 1, false, getKeepBlankLines());
        }
        else if (child1 instanceof CssRulesetBlock || child2 instanceof CssRulesetBlock) {
          return Spacing.createSpacing(1, 1, 1, true, getKeepBlankLines());
        }
        else {
          // The remaining pairs are separated by exactly one space on the same line.
          return Spacing.createSpacing(1, 1, 0, false, 0);
        }
      }
      return null;
    }

    /**
     * True only for a ruleset whose first child node is a selector list. Only these count as
     * nested selectors for the blank-line rule above.
     */
    private static boolean isRulesetWithSelector(@NotNull final ASTNode node) {
      if (node.getElementType() != CSS_RULESET) {
        return false;
      }
      final ASTNode child = node.getFirstChildNode();
      return child != null && child.getElementType() == CSS_SELECTOR_LIST;
    }

    @Override
    @NotNull
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      // Building the sub-blocks here may trigger the lazy visitor pass in getSubBlocks.
      final List<Block> subBlocks = getSubBlocks();
      // Index 0 has no previous sub-block, so the lookup is skipped for it.
      if (newChildIndex > 0 && newChildIndex - 1 < subBlocks.size()) {
        final Block prevSubBlock = subBlocks.get(newChildIndex - 1);
        // After a comma the new child continues the selector list at the same column, for example
        // pressing Enter after `a,`. Everywhere else inside a ruleset it is indented.
        if (prevSubBlock instanceof CssFormatterBlock && ((CssFormatterBlock)prevSubBlock).myNode.getElementType() == CSS_COMMA) {
          return new ChildAttributes(Indent.getNoneIndent(), null);
        }
      }
      return new ChildAttributes(Indent.getNormalIndent(), null);
    }

    @Override
    public boolean shouldIndentContent() {
      return true;
    }
  }

  /**
   * Reuses the media-block spacing, keyed on the generic at-keyword token, and always indents new
   * children.
   */
  static class CssBadAtRuleBlock extends CssMediaBlock {
    CssBadAtRuleBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      super(node, indent, extension);
    }

    @Override
    protected IElementType getAtKeywordElementType() {
      return CssElementTypes.CSS_ATKEYWORD;
    }

    @Override
    @NotNull
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      return new ChildAttributes(Indent.getNormalIndent(), null);
    }
  }

  /**
   * Same media-block spacing, keyed on the font-face keyword; new children are indented.
   */
  static class CssFontFaceBlock extends CssMediaBlock {
    CssFontFaceBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      super(node, indent, extension);
    }

    @Override
    protected IElementType getAtKeywordElementType() {
      return CssElementTypes.CSS_FONTFACE_SYM;
    }

    @Override
    @NotNull
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      return new ChildAttributes(Indent.getNormalIndent(), null);
    }
  }

  /**
   * Same media-block spacing, keyed on the viewport keyword; new children are indented.
   */
  static class CssViewPortBlock extends CssMediaBlock {
    CssViewPortBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      super(node, indent, extension);
    }

    @Override
    protected IElementType getAtKeywordElementType() {
      return CssElementTypes.CSS_VIEWPORT_SYM;
    }

    @Override
    @NotNull
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      return new ChildAttributes(Indent.getNormalIndent(), null);
    }
  }

  /**
   * A supports rule: new children are not indented while the previous child is still part of the
   * condition.
   */
  static class CssSupportsBlock extends CssMediaBlock {
    CssSupportsBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      super(node, indent, extension);
    }

    @Override
    protected IElementType getAtKeywordElementType() {
      return CssElementTypes.CSS_SUPPORTS_SYM;
    }

    @NotNull
    @Override
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      final List<Block> subBlocks = getSubBlocks();
      if (newChildIndex > 0 && newChildIndex - 1 < subBlocks.size()) {
        final Block prevSubBlock = subBlocks.get(newChildIndex - 1);
        if (prevSubBlock instanceof CssFormatterBlock) {
          final PsiElement elementBefore = ((CssFormatterBlock)prevSubBlock).myNode.getPsi();
          // The previous block's element sits inside a CssSupportsCondition, so the user is still
          // typing the condition. Anything else gets the media-block behaviour.
          if (elementBefore != null && elementBefore.getParent() instanceof CssSupportsCondition) {
            return new ChildAttributes(Indent.getNoneIndent(), null);
          }
        }
      }

      return super.getChildAttributes(newChildIndex);
    }
  }

  /**
   * A page rule: only the colon-identifier gap is special, and child indentation is always normal.
   */
  static class CssPageBlock extends CssMediaBlock {
    CssPageBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      super(node, indent, extension);
    }

    @Override
    protected IElementType getAtKeywordElementType() {
      return CssElementTypes.CSS_PAGE_SYM;
    }

    @Override
    public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
      if (child1 instanceof CssFormatterBlock && child2 instanceof CssFormatterBlock) {
        final CssFormatterBlock formatterBlock = (CssFormatterBlock)child1;
        final CssFormatterBlock formatterBlock2 = (CssFormatterBlock)child2;
        // Glues a pseudo-page selector, so `: first` becomes `:first`; every other pair is handled
        // by the media rules.
        if (formatterBlock.myType == CSS_COLON && formatterBlock2.myType == CSS_IDENT) {
          return Spacing.createSpacing(0, 0, 0, false, 0);
        }
        return super.getSpacing(child1, child2);
      }
      return null;
    }

    @NotNull
    @Override
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      return new ChildAttributes(Indent.getNormalIndent(), null);
    }
  }

  /**
   * Base for at-rule blocks. Each subclass overrides getAtKeywordElementType, so these spacing
   * rules key off its own keyword.
   */
  public static class CssMediaBlock extends CssRulesetBlock {
    CssMediaBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      super(node, indent, extension, null);
    }

    protected IElementType getAtKeywordElementType() {
      return CssElementTypes.CSS_MEDIA_SYM;
    }

    @Override
    @Nullable
    public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
      if (child1 instanceof CssFormatterBlock && child2 instanceof CssFormatterBlock) {
        final CssFormatterBlock block1 = (CssFormatterBlock)child1;
        final CssFormatterBlock block2 = (CssFormatterBlock)child2;

        final IElementType type1 = block1.myType;
        final IElementType type2 = block2.myType;

        if (type2 == CSS_LBRACE) {
          return getSpacingBeforeLBrace();
        }
        else if (type1 == getAtKeywordElementType()) {
          // After the keyword, a declaration or ruleset starts on a new line, while anything else,
          // such as a media query, gets one space, as in `@media screen`.
          return type2 == CSS_DECLARATION || block2 instanceof CssRulesetBlock
                 ? Spacing.createSpacing(2, 2, 1, true, getKeepBlankLines())
                 : Spacing.createSpacing(1, 1, 0, false, 0);
        }
        else if (type1 == CSS_COMMA && type2 == CSS_IDENT) {
          // Query lists get one space after the comma, as in `screen, print`.
          return Spacing.createSpacing(1, 1, 0, false, 0);
        }
        else if (type1 == CSS_LBRACE) {
          // Contents always start on a line after `{`, whatever KEEP_SINGLE_LINE_BLOCKS says,
          // unlike plain rulesets.
          return Spacing.createSpacing(2, 2, 1, true, getKeepBlankLines());
        }
        else if (type2 == CSS_RBRACE) {
          return Spacing.createSpacing(2, 2, 1, true, getKeepBlankLines());
        }
        else if (type2 == CSS_DECLARATION && type1 == CSS_SEMICOLON) {
          return Spacing.createSpacing(2, 2, 1, true, getKeepBlankLines());
        }
        else if (myExtension.isComment(type1)) {
          // After a comment, exactly one line feed, with blank lines not kept.
          return Spacing.createSpacing(1, 1, 1, false, 0);
        }
        else if (type1 == CSS_RULESET || type1 == CSS_PAGE) {
          // Rulesets and pages inside the at-rule are separated by
          // BLANK_LINES_AROUND_NESTED_SELECTOR + 1 line feeds, for example 2 line feeds for a
          // setting of 1.
          final int minLineFeeds = getCustomSettings().BLANK_LINES_AROUND_NESTED_SELECTOR + 1;
          return Spacing.createSpacing(2, 2, minLineFeeds, true, getKeepBlankLines());
        }
      }
      // Pairs not matched here get no rule from this block; the ruleset rules are not consulted.
      return null;
    }

    @Override
    @NotNull
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      // A child typed after a nested ruleset reuses that ruleset's alignment, so it lines up with
      // its sibling rulesets.
      if (newChildIndex != 0) {
        final Block prevBlock = getSubBlocks().get(newChildIndex - 1);

        if (prevBlock instanceof CssRulesetBlock) {
          return new ChildAttributes(Indent.getNormalIndent(), prevBlock.getAlignment());
        }
      }
      return new ChildAttributes(Indent.getNormalIndent(), null);
    }
  }

  /**
   * Term lists: the values of a declaration.
   */
  public static class CssTermListBlock extends CssPropertyBlock {
    /**
     * Passed on to the child visitor through shouldIndentContent, where the property block always
     * returns true.
     */
    private final boolean myShouldIndentContent;

    public CssTermListBlock(final ASTNode node,
                            final Indent indent,
                            final CssFormattingExtension extension,
                            final Alignment alignment, final boolean shouldIndentContent) {
      super(node, indent, extension, alignment, null);
      myShouldIndentContent = shouldIndentContent;
    }

    @Override
    public boolean shouldIndentContent() {
      return myShouldIndentContent;
    }

    @Override
    public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
      if (child1 instanceof CssFormatterBlock && child2 instanceof CssFormatterBlock) {
        final CssFormatterBlock formatterBlock = (CssFormatterBlock)child1;
        final CssFormatterBlock formatterBlock2 = (CssFormatterBlock)child2;

        // Colons, `=` and periods are glued on both sides, so `a = b` becomes `a=b`.
        if ((formatterBlock.myType != CSS_COLON && formatterBlock2.myType != CSS_COLON) &&
            (formatterBlock.myType != CSS_EQ && formatterBlock2.myType != CSS_EQ) &&
            (formatterBlock.myType != CSS_PERIOD && formatterBlock2.myType != CSS_PERIOD)) {
          // A slash or a template element on either side gets read-only spacing, so the gap around
          // `/` in values like `1 / 2` is left exactly as written. Everything else uses the
          // property-block rules.
          if (formatterBlock.myType != CSS_SLASH && formatterBlock2.myType != CSS_SLASH && !(formatterBlock.myNode instanceof OuterLanguageElement) &&
              !(formatterBlock2.myNode instanceof OuterLanguageElement)) {
            return super.getSpacing(child1, child2);
          }
          else {
            return Spacing.getReadOnlySpacing();
          }
        }
        else {
          return Spacing.createSpacing(0, 0, 0, false, 0);
        }
      }
      else {
        return null;
      }
    }
  }

  /**
   * Imports: each one goes on its own line, with at least one line feed, and blank lines between
   * them are dropped since keepBlankLines is 0.
   */
  static class ImportListBlock extends CssFormatterBlock {
    ImportListBlock(final ASTNode node, final CssFormattingExtension extension) {
      super(node, Indent.getNoneIndent(), extension);
    }

    @Override
    @Nullable
    public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
      if (child1 instanceof CssFormatterBlock && child2 instanceof CssFormatterBlock) {
        final CssFormatterBlock formatterBlock2 = (CssFormatterBlock)child2;
        // The semicolon is glued to the import before it.
        if (formatterBlock2.myType == CSS_SEMICOLON) {
          return Spacing.createSpacing(0, 0, 0, false, 0);
        }
        else {
          return Spacing.createSpacing(1, 1, 1, false, 0);
        }
      }
      return null;
    }

    @NotNull
    @Override
    public ChildAttributes getChildAttributes(final int childIndex) {
      return new ChildAttributes(Indent.getNoneIndent(), null);
    }
  }

  /**
   * Namespace lists use the same one-per-line spacing as import lists.
   */
  static class NamespaceListBlock extends ImportListBlock {
    NamespaceListBlock(final ASTNode node, final CssFormattingExtension extension) {
      super(node, extension);
    }
  }

  /**
   * Top-level block; it is created with a null indent.
   */
  public static class CssRootBlock extends CssFormatterBlock {
    public CssRootBlock(final ASTNode node, final CssFormattingExtension extension) {
      super(node, null, extension);
    }

    @Override
    @Nullable
    public Spacing getSpacing(@Nullable final Block child1, @NotNull final Block child2) {
      if (child1 == null) {
        // There is no preceding child, so no constraint is set before the first top-level block.
        return null;
      }
      else if (child1 instanceof ASTBlock && child2 instanceof ASTBlock) {
        final ASTNode node1 = ((ASTBlock)child1).getNode();
        final ASTNode node2 = ((ASTBlock)child2).getNode();

        final IElementType type1 = node1.getElementType();
        final IElementType type2 = node2.getElementType();
        final ASTNode parentNode = node1.getTreeParent();

        // After a bad at-rule, one space, with existing line breaks kept.
        if (type1 == CSS_BAD_AT_RULE) {
          return Spacing.createSpacing(1, 1, 0, true, getKeepBlankLines());
        }

        IElementType parentType = null;
        if (parentNode != null) {
          parentType = parentNode.getElementType();
        }

        // Inside a namespace rule: each keyword starts a line, identifiers and strings get one
        // space, and the semicolon is glued on. Unmatched pairs fall through to the comment and
        // block rules below.
        if (parentType == CSS_NAMESPACE) {
          if (type2 == CSS_NAMESPACE_SYM) {
            return Spacing.createSpacing(0, 0, 1, true, getKeepBlankLines());
          }
          else if (type1 == CSS_IDENT || type2 == CSS_IDENT || type2 == CSS_STRING) {
            return Spacing.createSpacing(1, 1, 0, true, 0);
          }
          else if (type2 == CSS_SEMICOLON) {
            return Spacing.createSpacing(0, 0, 0, false, 0);
          }
        }
        if (myExtension.isLineComment(type1)) {
          return Spacing.createSpacing(0, 0, 1, true, getKeepBlankLines());
        }

        // A single-line comment trailing a non-ruleset block may stay on the same line, one space
        // away.
        if (!(child1 instanceof CssRulesetBlock) && myExtension.isComment(type2) && node2.getText().indexOf('\n') == -1) {
          return Spacing.createSpacing(1, 1, 0, true, getKeepBlankLines());
        }
      }

      if (child1 instanceof CssPropertyBlock || child1 instanceof CssSimpleBlock) {
        // Property-like and simple blocks need only a line break before the next block.
        return Spacing.createSpacing(2, 2, 1, true, getKeepBlankLines());
      }
      else {
        // The gap after a ruleset or other block is BLANK_LINES_BETWEEN_BLOCKS + 1 line feeds; a
        // setting of 1 gives 2 line feeds, which is one blank line.
        final int minLineFeeds = getCustomSettings().BLANK_LINES_BETWEEN_BLOCKS + 1;
        return Spacing.createSpacing(2, 2, minLineFeeds, true, getKeepBlankLines());
      }
    }

    @Override
    @NotNull
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      final List<Block> subBlocks = getSubBlocks();

      // The size check keeps get(newChildIndex - 1) within the list. A child typed after a ruleset
      // takes that ruleset's alignment and no indent.
      if (newChildIndex != 0 && subBlocks.size() >= newChildIndex) {
        final Block prevBlock = subBlocks.get(newChildIndex - 1);

        if (prevBlock instanceof CssRulesetBlock) {
          return new ChildAttributes(Indent.getNoneIndent(), prevBlock.getAlignment());
        }
      }
      return new ChildAttributes(Indent.getNoneIndent(), null);
    }
  }

  /**
   * Common base: it holds the node, its cached type, alignments and the shared extension, and
   * builds sub-blocks lazily through the visitor.
   */
  public abstract static class CssFormatterBlock implements ASTBlock {
    protected final ASTNode myNode;
    private final Alignment myAlignment;
    protected final Alignment myChildAlignment;
    /**
     * May be null, as for the root block.
     */
    final Indent myIndent;
    /**
     * Null until the first getSubBlocks call, then filled once and reused.
     */
    protected List<Block> mySubBlocks;
    /**
     * Cached node type that parent blocks compare against in getSpacing.
     */
    public final IElementType myType;
    protected final CssFormattingExtension myExtension;

    protected CssFormatterBlock(final ASTNode node, final @Nullable Indent indent, final CssFormattingExtension extension) {
      this(node, indent, extension, null, null);
    }

    protected CssFormatterBlock(final ASTNode node, final Indent indent,
                                final CssFormattingExtension extension,
                                final @Nullable Alignment alignment,
                                final @Nullable Alignment childAlignment) {
      myNode = node;
      myIndent = indent;
      myExtension = extension;
      myType = myNode.getElementType();
      myAlignment = alignment;
      myChildAlignment = childAlignment;
    }

    @Override
    @Nullable
    public Wrap getWrap() {
      return null;
    }

    @Override
    @Nullable
    public Indent getIndent() {
      return myIndent;
    }

    @Override
    @Nullable
    public Alignment getAlignment() {
      return myAlignment;
    }

    protected CssCodeStyleSettings getCustomSettings() {
      return myExtension.myCustomSettings;
    }

    protected int getKeepBlankLines() {
      return myExtension.myCommonSettings.KEEP_BLANK_LINES_IN_CODE;
    }

    protected Spacing getSpacingBeforeLBrace() {
      final CssCodeStyleSettings settings = getCustomSettings();
      // BRACE_PLACEMENT 1 forces at least one line feed before `{`. Otherwise keepLineBreaks is
      // false, so `a\n{` becomes `a {` with SPACE_BEFORE_OPENING_BRACE set, or `a{` without it.
      final int linefeeds = (settings.BRACE_PLACEMENT == 1 ? 1 : 0);
      final int spaces = (settings.SPACE_BEFORE_OPENING_BRACE ? 1 : 0);
      return Spacing.createSpacing(spaces, spaces, linefeeds, false, 0);
    }

    @Override
    public String toString() {
      return myNode != null ? myNode.getText() : super.toString();
    }

    @Override
    public boolean isIncomplete() {
      return false;
    }

    public boolean shouldIndentContent() {
      return false;
    }

    @Override
    @NotNull
    public TextRange getTextRange() {
      return myNode.getTextRange();
    }

    @Override
    @NotNull
    public ASTNode getNode() {
      return myNode;
    }

    @Override
    public boolean isLeaf() {
      return myNode instanceof LeafElement;
    }

    @Override
    @NotNull
    public List<Block> getSubBlocks() {
      // Built once and never refreshed, so the blocks reflect the tree as it was on the first
      // call.
      if (mySubBlocks == null) {
        mySubBlocks = new ArrayList<Block>(0);
        // With VALUE_ALIGNMENT 1 or 2, this call creates one Alignment, with backward shift
        // allowed, and passes it to the visitor along with the child alignment and this block's
        // type.
        final Alignment alignment = (getCustomSettings().VALUE_ALIGNMENT == 2 || getCustomSettings().VALUE_ALIGNMENT == 1) ? Alignment
          .createAlignment(true) : null;
        myNode.getPsi().acceptChildren(new CssFormattingElementVisitor(mySubBlocks, getCustomSettings(), myExtension, alignment,
                                                                       myChildAlignment, myType, shouldIndentContent()));
      }
      return mySubBlocks;
    }
  }

  /**
   * The existing comment below covers the scan; the result is only handed on through the
   * formatting model built at the end.
   */
  @NotNull
  public FormattingModel createModel(final PsiElement element, final CodeStyleSettings settings) {
    final PsiFile psiFile = element.getContainingFile();

    final CssCodeStyleSettings customSettings = settings.getCustomSettings(CssCodeStyleSettings.class);
    // Inside an XML file only the given element's subtree is formatted; otherwise the whole CSS
    // file is.
    final PsiElement rootElement = psiFile instanceof XmlFile ? element : psiFile;

    // calculate the longest property name
    final int[] maxPropertyName = {0};
    if (customSettings.VALUE_ALIGNMENT == 2 || customSettings.VALUE_ALIGNMENT == 1) {
      // visitElement recurses through acceptChildren, so the scan reaches declarations at any
      // depth, not just direct children.
      rootElement.acceptChildren(new CssElementVisitor() {
        @Override
        public void visitCssDeclaration(final CssDeclaration declaration) {
          super.visitCssDeclaration(declaration);
          maxPropertyName[0] = Math.max(maxPropertyName[0], declaration.getPropertyName().length());
        }

        @Override
        public void visitElement(final PsiElement element) {
          element.acceptChildren(this);
        }
      });
    }

    final CssFormattingExtension extension = createExtension(settings);
    // The root comes from the extension, so a subclass that overrides createExtension also
    // controls the root block type.
    final CssRootBlock root = extension.createRootBlock(rootElement.getNode(), extension);
    FileType fileType = element.getLanguage().getAssociatedFileType();
    // Falls back to the file's type when the element's language has no associated file type.
    if (fileType == null) {
      fileType = psiFile.getFileType();
    }
    return new DocumentBasedFormattingModel(root, psiFile.getProject(), settings, fileType, psiFile);
  }

  /**
   * Overridable factory combining the common CSS settings with the CSS-specific custom settings.
   */
  protected CssFormattingExtension createExtension(final CodeStyleSettings settings) {
    return new CssFormattingExtension(settings.getCommonSettings(CSSLanguage.INSTANCE), settings.getCustomSettings(CssCodeStyleSettings.class));
  }

  /**
   * Fixed leaf with a given indent: no children, wrap, alignment or spacing. New children take its
   * own indent.
   */
  protected static class LeafBlock implements ASTBlock {
    private static final ArrayList<Block> EMPTY_SUB_BLOCKS = new ArrayList<Block>();
    private final ASTNode myNode;
    private final Indent myIndent;

    public LeafBlock(final ASTNode node, final Indent indent) {
      myNode = node;
      myIndent = indent;
    }

    @Override
    public ASTNode getNode() {
      return myNode;
    }

    @Override
    @NotNull
    public TextRange getTextRange() {
      return myNode.getTextRange();
    }

    @Override
    @NotNull
    public List<Block> getSubBlocks() {
      return EMPTY_SUB_BLOCKS;
    }

    @Override
    public Wrap getWrap() {
      return null;
    }

    @Override
    public Indent getIndent() {
      return myIndent;
    }

    @Override
    public Alignment getAlignment() {
      return null;
    }

    @Override
    @Nullable
    public Spacing getSpacing(final Block child1, @NotNull final Block child2) {
      return null;
    }

    @Override
    @NotNull
    public ChildAttributes getChildAttributes(final int newChildIndex) {
      return new ChildAttributes(getIndent(), null);
    }

    @Override
    public boolean isIncomplete() {
      return false;
    }

    @Override
    public boolean isLeaf() {
      return true;
    }
  }

  public static class CssFormattingExtension {
    private final CommonCodeStyleSettings myCommonSettings;
    protected final CssCodeStyleSettings myCustomSettings;

    public CssFormattingExtension(final CommonCodeStyleSettings commonSettings, final CssCodeStyleSettings customSettings) {
      myCommonSettings = commonSettings;
      myCustomSettings = customSettings;
    }

    /**
     * COMMENTS is the comment token set imported statically from CssElementTypes.
     */
    public boolean isComment(final IElementType elementType) {
      return COMMENTS.contains(elementType);
    }

    /**
     * These hooks, and isLineComment, return false in the base class. Every line-comment branch in
     * the blocks above therefore takes effect only when a subclass overrides isLineComment.
     */
    public boolean addLeaf(final CssTokenImpl token) {
      return false;
    }

    public boolean isLineComment(final IElementType elementType) {
      return false;
    }

    public boolean addSubBlocks(final PsiElement element, final List<Block> result) {
      return false;
    }

    public Indent getCommentIndent(final IElementType commentType, final IElementType parentType) {
      // Checked in order: comments directly in a file or stylesheet are not indented. A line
      // comment inside a declaration gets a continuation indent. Comments in import or ruleset
      // lists are not indented, and any other comment is indented normally.
      if (parentType instanceof IFileElementType ||
          parentType instanceof CssStylesheetElementTypeBase) {
        return Indent.getNoneIndent();
      }
      else if (isLineComment(commentType) && parentType == CssElementTypes.CSS_DECLARATION) {
        return Indent.getContinuationIndent();
      }
      else if (parentType == CssElementTypes.CSS_IMPORT_LIST || parentType == CssElementTypes.CSS_RULESET_LIST) {
        return Indent.getNoneIndent();
      }

      return Indent.getNormalIndent();
    }

    public Indent getTokenIndent(final CssTokenImpl token) {
      // With ALIGN_CLOSING_BRACE_WITH_PROPERTIES, `}` is indented to the level of the declarations
      // instead of the selector.
      if (token.getElementType() == CssElementTypes.CSS_RBRACE && myCustomSettings.ALIGN_CLOSING_BRACE_WITH_PROPERTIES) {
        return Indent.getNormalIndent();
      }
      return Indent.getNoneIndent();
    }

    public boolean addSubBlocksOfExtendedLanguage(final PsiElement element, final Alignment childAlignment, final List<Block> result) {
      return false;
    }

    public CssRootBlock createRootBlock(final ASTNode node, final CssFormattingExtension extension) {
      return new CssRootBlock(node, extension);
    }

    public CssRulesetBlock createRulesetBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension, final Alignment alignment) {
      return new CssRulesetBlock(node, indent, extension, alignment);
    }

    public CssPropertyBlock createPropertyBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension, final @Nullable Alignment alignment, final @Nullable Alignment childAlignment) {
      return new CssPropertyBlock(node, indent, extension, alignment, childAlignment);
    }

    public CssPropertyBlock createPropertyBlock(final ASTNode node, final CssFormattingExtension extension, final @Nullable Alignment alignment, final Alignment childAlignment) {
      // Property blocks are indented only when they have a CssBlock ancestor, so top-level
      // statements start at column 0. The node must have a tree parent, since its type is read
      // next.
      Indent indent = PsiTreeUtil.getParentOfType(node.getPsi(), CssBlock.class) == null ? Indent.getNoneIndent() : Indent.getNormalIndent();
      // An import directly inside a media rule is indented like the rule's other contents.
      if (node.getTreeParent().getElementType() == CSS_MEDIA && node.getElementType() == CSS_IMPORT) {
        indent = Indent.getNormalIndent();
      }
      return createPropertyBlock(node, indent, extension, alignment, childAlignment);
    }

    public CssSelectorBlock createSelectorBlock(final ASTNode node, final CssFormattingExtension extension) {
      return new CssSelectorBlock(node, Indent.getNoneIndent(), extension);
    }

    public CssFormatterBlock createMediaBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      return new CssMediaBlock(node, indent, extension);
    }

    public CssFormatterBlock createSupportsBlock(final ASTNode node, final Indent indent, final CssFormattingExtension extension) {
      return new CssSupportsBlock(node, indent, extension);
    }

    public CssTermListBlock createTermListBlock(final ASTNode node, final Indent indent, final Alignment alignment, final boolean shouldIndentContent) {
      // Unlike the other factories, this one passes itself as the extension instead of taking it
      // as a parameter.
      return new CssTermListBlock(node, indent, this, alignment, shouldIndentContent);
    }
  }
}
