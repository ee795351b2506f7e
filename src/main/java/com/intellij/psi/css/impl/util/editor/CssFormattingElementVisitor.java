/*
 * Builds the formatter's child blocks for one parent node. Each child PSI element is visited and
 * appends zero, one or several blocks to the shared result list, in child order. The extension
 * gets the first say through its sub-block and leaf hooks, before comments, tokens and the fixed
 * node types are handled here. Container nodes are walked with this same visitor, so their
 * children land in the parent's list with the same alignments and indent. The indent flag decides
 * whether content blocks get a normal indent or none.
 */
package com.intellij.psi.css.impl.util.editor;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.codeStyle.CssCodeStyleSettings;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.CssTokenImpl;
import com.intellij.psi.css.impl.util.CssStylesheetElementTypeBase;
import com.intellij.psi.tree.IElementType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the formatting blocks of the children of a node: one block per ruleset, declaration,
 * at-rule, selector, media expression, value or token. Declaration blocks, ruleset lists,
 * stylesheet nodes, selector lists and media queries give no block of their own; their children
 * join the parent's blocks. The settings reach the blocks through the extension.
 */
public class CssFormattingElementVisitor extends CssElementVisitor {
  /**
   * List owned by the caller; blocks are only appended here, never removed.
   */
  @NotNull private final List<Block> myResult;
  @NotNull private final CssFormattingModelBuilder.CssFormattingExtension myExtension;
  /**
   * Passed only to declaration, mixin and import blocks.
   */
  @Nullable private final Alignment myAlignment;
  /**
   * Passed to declaration, mixin and import blocks, to the extended-language hook and to term list
   * blocks.
   */
  @Nullable private final Alignment myChildAlignment;
  /**
   * Used only to pick a comment's indent.
   */
  @NotNull private final IElementType myParentType;
  /**
   * True gives content blocks and non-brace tokens a normal indent; false gives them none.
   */
  private final boolean myIndentContent;

  public CssFormattingElementVisitor(@NotNull List<Block> result,
                                     @NotNull CssCodeStyleSettings settings,
                                     @NotNull CssFormattingModelBuilder.CssFormattingExtension extension,
                                     @Nullable Alignment alignment,
                                     @Nullable Alignment childAlignment,
                                     @NotNull IElementType parentType,
                                     boolean indentContent) {
    myResult = result;
    myExtension = extension;
    myAlignment = alignment;
    myChildAlignment = childAlignment;
    myParentType = parentType;
    myIndentContent = indentContent;
  }

  @Override
  public void visitElement(@NotNull PsiElement element) {
    ASTNode node = element.getNode();
    // A node that is missing or has zero length yields no block.
    if (node == null || node.getTextLength() == 0) return;
    IElementType type = node.getElementType();
    // Whitespace tokens yield no block, and neither does any element whose text trims to nothing.
    if (CssElementTypes.WHITESPACES.contains(type) || element.getText().trim().isEmpty()) return;

    // The extended-language hook runs first, and the general one runs only if it declines. A true
    // result means the hook has appended its own blocks, so nothing more is added here.
    if (myExtension.addSubBlocksOfExtendedLanguage(element, myChildAlignment, myResult) || myExtension.addSubBlocks(element, myResult)) {
      return;
    }
    // Comments become leaf blocks whose indent the extension picks from the comment type and the
    // parent's type.
    if (myExtension.isComment(type)) {
      myResult.add(new CssFormattingModelBuilder.LeafBlock(node, myExtension.getCommentIndent(type, myParentType)));
      return;
    }
    if (element instanceof CssTokenImpl) {
      CssTokenImpl token = (CssTokenImpl)element;
      // When addLeaf returns true, the extension has taken the token. Otherwise a simple block
      // with the indent from getTokenIndent is added.
      if (myExtension.addLeaf(token)) return;
      myResult.add(new CssFormattingModelBuilder.CssSimpleBlock(node, getTokenIndent(token), myExtension));
      return;
    }
    // Recursing with this same visitor keeps the result list, alignments, parent type and indent
    // flag, so the selectors of a selector list, for example, join the parent's list directly.
    if (element instanceof CssBlock || type == CssElementTypes.CSS_RULESET_LIST || type instanceof CssStylesheetElementTypeBase ||
        type == CssElementTypes.CSS_SELECTOR_LIST || type == CssElementTypes.CSS_KEYFRAMES_SELECTOR || type == CssElementTypes.CSS_MEDIUM_LIST ||
        type == CssElementTypes.CSS_MEDIA_QUERY || type == CssElementTypes.CSS_MEDIA_EXPRESSION_LIST || type == CssElementTypes.CSS_MEDIA_FEATURE) {
      // the children stand in the enclosing block
      element.acceptChildren(this);
      return;
    }
    // Indent for the rule-like blocks and the fallback below; term lists take none instead.
    Indent indent = myIndentContent ? Indent.getNormalIndent() : Indent.getNoneIndent();
    // Declarations, mixins and imports share the property block and get both alignments.
    if (type == CssElementTypes.CSS_DECLARATION || type == CssElementTypes.CSS_CUSTOM_MIXIN || type == CssElementTypes.CSS_IMPORT) {
      myResult.add(myExtension.createPropertyBlock(node, myExtension, myAlignment, myChildAlignment));
    }
    else if (type == CssElementTypes.CSS_RULESET) {
      // Rulesets get the content indent, and the last argument is left null.
      myResult.add(myExtension.createRulesetBlock(node, indent, myExtension, null));
    }
    else if (type == CssElementTypes.CSS_SELECTOR) {
      myResult.add(myExtension.createSelectorBlock(node, myExtension));
    }
    else if (type == CssElementTypes.CSS_MEDIA_EXPRESSION) {
      // Media expressions reuse the property block, but with no alignments.
      myResult.add(myExtension.createPropertyBlock(node, myExtension, null, null));
    }
    else if (type == CssElementTypes.CSS_MEDIA) {
      myResult.add(myExtension.createMediaBlock(node, indent, myExtension));
    }
    else if (type == CssElementTypes.CSS_SUPPORTS) {
      myResult.add(myExtension.createSupportsBlock(node, indent, myExtension));
    }
    else if (type == CssElementTypes.CSS_FONTFACE) {
      myResult.add(new CssFormattingModelBuilder.CssFontFaceBlock(node, indent, myExtension));
    }
    else if (type == CssElementTypes.CSS_VIEWPORT) {
      myResult.add(new CssFormattingModelBuilder.CssViewPortBlock(node, indent, myExtension));
    }
    else if (type == CssElementTypes.CSS_PAGE) {
      myResult.add(new CssFormattingModelBuilder.CssPageBlock(node, indent, myExtension));
    }
    else if (type == CssElementTypes.CSS_BAD_AT_RULE) {
      myResult.add(new CssFormattingModelBuilder.CssBadAtRuleBlock(node, indent, myExtension));
    }
    else if (type == CssElementTypes.CSS_KEYFRAMES_RULE || type == CssElementTypes.CSS_DOCUMENT_RULE || type == CssElementTypes.CSS_REGION_RULE ||
             type == CssElementTypes.CSS_SCOPE_RULE || type == CssElementTypes.CSS_COUNTER_STYLE_RULE ||
             type == CssElementTypes.CSS_PAGE_MARGIN_RULE) {
      // These at-rules are laid out with the same block as @media.
      myResult.add(myExtension.createMediaBlock(node, indent, myExtension));
    }
    else if (type == CssElementTypes.CSS_IMPORT_LIST) {
      myResult.add(new CssFormattingModelBuilder.ImportListBlock(node, myExtension));
    }
    else if (type == CssElementTypes.CSS_NAMESPACE_LIST) {
      myResult.add(new CssFormattingModelBuilder.NamespaceListBlock(node, myExtension));
    }
    else if (type == CssElementTypes.CSS_TERM_LIST) {
      // The term list itself gets no indent; it receives the child alignment and the indent flag
      // instead.
      myResult.add(myExtension.createTermListBlock(node, Indent.getNoneIndent(), myChildAlignment, myIndentContent));
    }
    else if (type == CssElementTypes.CSS_BINARY_OPERATION || type == CssElementTypes.CSS_UNARY_OPERATION) {
      myResult.add(new CssFormattingModelBuilder.CssOperationBlock(node, myExtension));
    }
    else {
      // Any other node becomes a simple block with the content indent.
      myResult.add(new CssFormattingModelBuilder.CssSimpleBlock(node, indent, myExtension, null));
    }
  }

  /**
   * Tokens inside a block are indented like the properties, except the braces.
   */
  @NotNull
  private Indent getTokenIndent(@NotNull CssTokenImpl token) {
    IElementType type = token.getElementType();
    // Braces take the extension's token indent rather than the content indent.
    if (type == CssElementTypes.CSS_LBRACE || type == CssElementTypes.CSS_RBRACE) {
      return myExtension.getTokenIndent(token);
    }
    // Any other token, such as ';' or ':', follows the content indent.
    return myIndentContent ? Indent.getNormalIndent() : Indent.getNoneIndent();
  }
}
