/*
 * Wraps one JavaScript or TypeScript AST node as a formatter block that holds the wrap, indent and
 * alignment its parent gave it. Child blocks come from a call-chain builder for call, bind and new
 * expressions when a subclass enables it, and otherwise from a sub-block visitor that the shared
 * JSBlockContext creates. The constructor picks an alignment factory by node type and hands it on
 * to every child block it builds, so siblings can share alignments. Spacing between children goes
 * to a per-node strategy from the context. getChildAttributes picks the indent and alignment for a
 * child inserted at a given index, using the already built sub-blocks.
 */
package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.embedding.EmbeddingElementType;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.ChildAttributes;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.formatter.JSBlockContext;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.CompositeAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.ES6ImportAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.JSBinaryOperatorAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.JSDefaultParameterValueAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.JSPropertyAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.JSVarStatementAlignmentFactory;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.types.JSClassElementTypeBase;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.lang.javascript.types.TypeScriptModuleElementType;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.webcore.formatter.SpacingStrategy;
import com.intellij.webcore.formatter.chainedMethods.CallChainBlockBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBlock extends AbstractBlock {
  /**
   * Tokens the call-chain builder's isDot accepts as the separator between chain links, besides
   * the plain DOT.
   */
  public static final TokenSet CALL_CHAIN_DOT_LIKE_TYPES = TokenSet.create(JSTokenTypes.DOT, JSTokenTypes.ELVIS, JSElementTypes.DOT_SHARP,
                                                                           JSTokenTypes.COLON_COLON);

  @NotNull protected final ASTNode myNode;
  @NotNull protected final JSCodeStyleSettings myDialectSettings;
  private final CommonCodeStyleSettings myCommonSettings;
  /**
   * Not final because getSharedAlignmentFactory may set it to null while the constructor runs.
   */
  @Nullable private Alignment myAlignment;
  @Nullable private final Indent myIndent;
  @Nullable private final Wrap myWrap;
  /**
   * Passed to every child this block creates, through the sub-block visitor and through the chain
   * builder's createSubBlock.
   */
  protected final ASTNodeBasedAlignmentFactory mySharedAlignmentFactory;
  private final SpacingStrategy mySpacingStrategy;
  @NotNull protected final JSBlockContext myBlockContext;

  public JSBlock(@NotNull ASTNode node,
                 @Nullable Alignment alignment,
                 @Nullable Indent indent,
                 @Nullable Wrap wrap,
                 @NotNull CodeStyleSettings topSettings) {
    // Uses a default context built from the top-level settings and no inherited alignment factory.
    this(node, alignment, indent, wrap, null, JSBlockContext.createDefault(topSettings));
  }

  public JSBlock(@NotNull ASTNode node,
                 @Nullable Alignment alignment,
                 @Nullable Indent indent,
                 @Nullable Wrap wrap,
                 @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory,
                 @NotNull JSBlockContext jsBlockContext) {
    super(node, wrap, alignment);
    myAlignment = alignment;
    myIndent = indent;
    myNode = node;
    myWrap = wrap;
    myBlockContext = jsBlockContext;

    myDialectSettings = jsBlockContext.getDialectSettings();
    myCommonSettings = jsBlockContext.getCommonSettings();
    // Must run after myNode, myAlignment and myCommonSettings are assigned:
    // getSharedAlignmentFactory reads all three and may clear myAlignment.
    mySharedAlignmentFactory = getSharedAlignmentFactory(sharedAlignmentFactory, myDialectSettings);
    mySpacingStrategy = myBlockContext.createSpacingStrategy(node);
  }

  public boolean processInjections() {
    // Injected code is handled only when the formatter builds full blocks, not indents alone.
    return !isBuildIndentsOnly();
  }

  @NotNull
  public ASTNode getNode() {
    return myNode;
  }

  @NotNull
  @Override
  public TextRange getTextRange() {
    return myNode.getTextRange();
  }

  @Override
  protected List<Block> buildChildren() {
    final List<Block> subBlocks = buildChainBlocks();
    // A non-null list means the chain builder handled this node, so the generic visitor is
    // skipped.
    if (subBlocks != null) return subBlocks;

    SubBlockVisitor visitor = createSubBlockVisitor();
    visitor.visit(myNode);
    return visitor.getBlocks();
  }

  protected SubBlockVisitor createSubBlockVisitor() {
    return myBlockContext.createSubBlockVisitor(this, mySharedAlignmentFactory);
  }

  @Nullable
  private List<Block> buildChainBlocks() {
    IElementType elementType = myNode.getElementType();
    // Applies only when a subclass enables chained-call formatting and the node is a call, bind or
    // new expression; otherwise null is returned and buildChildren falls back to the visitor.
    if (isChainedCallsFormattingSupported() &&
      (elementType == JSStubElementTypes.CALL_EXPRESSION ||
       elementType == ES6ElementTypes.BIND_EXPRESSION ||
       JSElementTypes.NEW_EXPRESSIONS.contains(elementType))) {
      final CommonCodeStyleSettings commonJsSettings = myCommonSettings;
      final JSCodeStyleSettings jsSettings = myDialectSettings;
      // INDENT_CHAINED_CALLS picks between continuation indent and no indent for the chain's
      // links; the common wrap and align settings pass straight through.
      CallChainBlockBuilder builder = new CallChainBlockBuilder(myNode, mySpacingStrategy,
                                                                jsSettings.INDENT_CHAINED_CALLS
                                                                ? Indent.Type.CONTINUATION
                                                                : Indent.Type.NONE,
                                                                commonJsSettings.METHOD_CALL_CHAIN_WRAP,
                                                                commonJsSettings.CALL_PARAMETERS_WRAP,
                                                                commonJsSettings.PREFER_PARAMETERS_WRAP,
                                                                commonJsSettings.ALIGN_MULTILINE_CHAINED_METHODS,
                                                                commonJsSettings.ALIGN_MULTILINE_PARAMETERS_IN_CALLS,
                                                                jsSettings.CHAINED_CALL_DOT_ON_NEW_LINE,
                                                                jsSettings.USE_CHAINED_CALLS_GROUP_INDENTS) {
        @Override
        protected boolean shouldFlatten(@NotNull IElementType elementType) {
          // Only reference, call and bind expressions answer true here; every other node type gets
          // false.
          return elementType == JSElementTypes.REFERENCE_EXPRESSION ||
                 elementType == JSStubElementTypes.CALL_EXPRESSION ||
                 elementType == ES6ElementTypes.BIND_EXPRESSION;
        }

        @Override
        protected boolean isLeftParen(@NotNull IElementType elementType) {
          return elementType == JSTokenTypes.LPAR;
        }

        @Override
        protected boolean isRightParen(@NotNull IElementType elementType) {
          return elementType == JSTokenTypes.RPAR;
        }

        @Override
        protected boolean isDot(@NotNull IElementType elementType) {
          return CALL_CHAIN_DOT_LIKE_TYPES.contains(elementType);
        }

        @Override
        protected boolean isIdentifier(@NotNull IElementType elementType) {
          return JSKeywordSets.IDENTIFIER_NAMES.contains(elementType);
        }

        @Override
        protected boolean isEndOfLineComment(@NotNull IElementType elementType) {
          return elementType == JSTokenTypes.END_OF_LINE_COMMENT;
        }

        @Override
        protected Block createSubBlock(@NotNull ASTNode node, @NotNull final Indent indent) {
          // Each piece of the chain is built through the context with the indent the builder
          // chose, and shares this block's alignment factory.
          return myBlockContext.createBlock(node, null, null, indent, mySharedAlignmentFactory, null);
        }
      };

      return builder.buildBlocks();
    }
    return null;
  }

  protected boolean isChainedCallsFormattingSupported() {
    // Off by default; subclasses that support chained-call formatting return true.
    return false;
  }
  
  protected ASTNodeBasedAlignmentFactory getSharedAlignmentFactory(@Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory,
                                                                   @NotNull JSCodeStyleSettings jsCodeStyleSettings) {
    // Picks the factory by this node's type, for example a parameter list gets a default-value
    // factory; a type not matched by any branch inherits the parent's factory unchanged.
    IElementType nodeType = myNode.getElementType();
    if (nodeType == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION || nodeType == JSElementTypes.ARRAY_LITERAL_EXPRESSION) {
      // the block's own alignment is handed over to the property alignment factory
      final JSPropertyAlignmentFactory propertyAlignmentFactory = new JSPropertyAlignmentFactory(jsCodeStyleSettings, myAlignment);
      // Called from the constructor, so getAlignment already returns null for the literal before
      // any caller reads it.
      myAlignment = null;
      return propertyAlignmentFactory;
    }
    else if (JSStubElementTypes.DESTRUCTURING_OBJECT == nodeType) {
      // Destructuring objects mix property alignment with var-statement alignment, so both
      // factories are combined; the block's own alignment again moves into the property factory.
      final JSPropertyAlignmentFactory propertyAlignmentFactory = new JSPropertyAlignmentFactory(jsCodeStyleSettings, myAlignment);

      final JSVarStatementAlignmentFactory statementAlignmentFactory = new JSVarStatementAlignmentFactory(jsCodeStyleSettings);
      final CompositeAlignmentFactory alignmentFactory = new CompositeAlignmentFactory(propertyAlignmentFactory, statementAlignmentFactory);
      myAlignment = null;
      return alignmentFactory;
    }
    else if (JSElementTypes.PARAMETER_LISTS.contains(nodeType)) {
      return new JSDefaultParameterValueAlignmentFactory(jsCodeStyleSettings);
    }
    else if (nodeType instanceof JSFileElementType || 
             JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(nodeType) ||
             JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS.contains(nodeType)) {
      // Files, block statements and embedded contents align consecutive var statements and ES6
      // imports among their direct children.
      return new CompositeAlignmentFactory(new JSVarStatementAlignmentFactory(jsCodeStyleSettings),
                                           new ES6ImportAlignmentFactory(jsCodeStyleSettings));
    }
    else if (nodeType == JSElementTypes.BINARY_EXPRESSION) {
      // The parent's factory is passed in as well, so getInstance can build on it instead of
      // always starting fresh.
      return JSBinaryOperatorAlignmentFactory.getInstance(myNode, sharedAlignmentFactory, myCommonSettings);
    }
    return sharedAlignmentFactory;
  }

  @Override
  @Nullable
  public Wrap getWrap() {
    return myWrap;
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

  @Nullable
  @Override
  public Spacing getSpacing(Block child1, @NotNull Block child2) {
    return mySpacingStrategy.getSpacing(child1, child2);
  }

  @Override
  @NotNull
  public ChildAttributes getChildAttributes(int newChildIndex) {
    final IElementType blockElementType = myNode.getElementType();

    // A new line inside a doc comment is indented by one space and not aligned.
    if (blockElementType == JSTokenTypes.DOC_COMMENT) {
      return new ChildAttributes(
        Indent.getSpaceIndent(1), null);
    }

    Indent indent = getChildIndent(newChildIndex);
    // getSubBlocks builds the children if they are not built yet, so this can trigger
    // buildChildren.
    Alignment alignment = getChildAlignment(newChildIndex, getSubBlocks(), blockElementType);

    return new ChildAttributes(indent, alignment);
  }

  @Nullable
  private Indent getChildIndent(int newChildIndex) {
    final IElementType blockElementType = myNode.getElementType();

    final ASTNode parent = myNode.getTreeParent();
    final IElementType parentElementType = parent != null ? parent.getElementType() : null;

    // The block just before the insertion point, or null when newChildIndex is 0 or that block is
    // not a JSBlock.
    final JSBlock prevJSBlock = getPreviousJSBlock(getSubBlocks(), newChildIndex);
    final IElementType prevElementType = prevJSBlock != null ? prevJSBlock.getNode().getElementType() : null;

    // A child of an attribute list, or one placed right after one, gets no indent.
    if (JSStubElementTypes.ATTRIBUTE_LISTS.contains(blockElementType) ||
        JSStubElementTypes.ATTRIBUTE_LISTS.contains(prevElementType)) {
      return Indent.getNoneIndent();
    }

    if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(blockElementType)) {
      // Function bodies follow METHOD_BRACE_STYLE and other blocks follow BRACE_STYLE; with
      // NEXT_LINE_SHIFTED the braces are already shifted, so the content gets no further indent.
      if (parentElementType == JSStubElementTypes.FUNCTION_DECLARATION || parentElementType == FlowJSElementTypes.FLOW_JS_FUNCTION) {
        return myCommonSettings.METHOD_BRACE_STYLE == CommonCodeStyleSettings.NEXT_LINE_SHIFTED
               ? Indent.getNoneIndent()
               : Indent.getNormalIndent();
      }
      return myCommonSettings.BRACE_STYLE == CommonCodeStyleSettings.NEXT_LINE_SHIFTED ? Indent.getNoneIndent() : Indent.getNormalIndent();
    }

    // Class bodies, object literals, object types, enums, modules and type aliases indent their
    // members by one normal step.
    if (blockElementType instanceof JSClassElementTypeBase ||
        blockElementType == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION ||
        blockElementType == TypeScriptStubElementTypes.OBJECT_TYPE ||
        blockElementType == JSStubElementTypes.TYPESCRIPT_ENUM ||
        blockElementType instanceof TypeScriptModuleElementType ||
        blockElementType == JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS
    ) {
      return Indent.getNormalIndent();
    }

    // Top-level file content and embedded content start at column zero.
    if (blockElementType instanceof JSFileElementType ||
        blockElementType instanceof EmbeddingElementType ||
        myNode.getPsi() instanceof JSFile) {
      return Indent.getNoneIndent();
    }

    if (blockElementType == JSElementTypes.IF_STATEMENT) {
      return Indent.getContinuationIndent();
    }

    // In an enum, var-like children get no indent; after a doc comment that is the first child of
    // its parent, none of the inner branches return, so control falls through to the checks below.
    if (JSElementTypes.VAR_STATEMENTS.contains(blockElementType)) {
      if (parentElementType == JSStubElementTypes.TYPESCRIPT_ENUM) {
        return Indent.getNoneIndent();
      }
      else if (!isStatementDocCommentBlock(prevJSBlock)) {
        return Indent.getContinuationIndent();
      }
    }
    else if (ES6StubElementTypes.EXPORT_DECLARATION == blockElementType || ES6StubElementTypes.NAMED_IMPORTS == blockElementType) {
      return Indent.getContinuationIndent();
    }

    // A new child right after the arrow of an arrow function, as in pressing Enter after `x =>`,
    // gets a continuation indent.
    if (JSElementTypes.FUNCTION_EXPRESSIONS.contains(blockElementType) && JSTokenTypes.ARROWS.contains(prevElementType)) {
      return Indent.getContinuationIndent();
    }

    if (JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS.contains(blockElementType) ||
        JSElementTypes.FUNCTION_EXPRESSIONS.contains(blockElementType)) {
      return Indent.getNoneIndent();
    }

    if (blockElementType == JSStubElementTypes.CALL_EXPRESSION) {
      // A null indent leaves the choice to the formatter; otherwise chained calls get no indent.
      return myDialectSettings.INDENT_CHAINED_CALLS ? null : Indent.getNoneIndent();
    }

    if (blockElementType instanceof JSPropertyElementType) {
      return Indent.getNoneIndent();
    }

    // Null lets the formatter apply its default child indent.
    return null;
  }

  @Nullable
  private static Alignment getChildAlignment(final int newChildIndex,
                                             @NotNull List<Block> subBlocks,
                                             @NotNull IElementType blockElementType) {
    Alignment alignment = null;
    // Scans forward only until the first sub-block that has an alignment, stopping at
    // newChildIndex or at the end of the list, whichever comes first.
    for (int i = 0; i < newChildIndex && i != subBlocks.size(); i++) {
      final Block subBlock = subBlocks.get(i);
      Alignment childAlignment = subBlock.getAlignment();

      if (childAlignment == null) {
        continue;
      }

      final IElementType childType;
      if (subBlock instanceof JSBlock) {
        childType = ((JSBlock)subBlock).getNode().getElementType();
      }
      else {
        childType = null;
      }

      // That first aligned block is copied unless it is the opening bracket of an array literal,
      // the opening brace of an object literal, or an end-of-line comment; either way the loop
      // stops here, so a later aligned block is never tried.
      if ((blockElementType != JSElementTypes.ARRAY_LITERAL_EXPRESSION ||
           (childType != JSTokenTypes.LBRACKET)) &&

          (blockElementType != JSStubElementTypes.OBJECT_LITERAL_EXPRESSION ||
           (childType != JSTokenTypes.LBRACE)) &&

          (childType != JSTokenTypes.END_OF_LINE_COMMENT)
        ) {
        alignment = childAlignment;
      }
      break;
    }

    // In for and for-in statements, once the closing parenthesis of the header lies before the
    // insertion point, the new child is the body and gets no alignment.
    if (blockElementType == JSElementTypes.FOR_STATEMENT || blockElementType == JSElementTypes.FOR_IN_STATEMENT) {
      for (int i = 0; i < newChildIndex; i++) {
        final Block block = subBlocks.get(i);

        if (block instanceof JSBlock &&
            ((JSBlock)block).getNode().getElementType() == JSTokenTypes.RPAR) {

          alignment = null;
          break;
        }          
      }
    }
    return alignment;
  }

  @Nullable
  private static JSBlock getJSBlockByIndex(@NotNull final List<Block> subBlocks, final int index) {
    // Out-of-range indexes, including -1 for the first child, give null instead of throwing.
    if (index >= 0 && index < subBlocks.size()) {
      final Block prevBlock = subBlocks.get(index);
      return prevBlock instanceof JSBlock ? (JSBlock)prevBlock : null;
    }

    return null;
  }

  /**
   * True only for a doc comment that is the first child node of its parent.
   */
  private static boolean isStatementDocCommentBlock(@Nullable JSBlock block) {
    if (block == null) return false;

    ASTNode node = block.getNode();

    if (node.getElementType() == JSStubElementTypes.DOC_COMMENT) {
      ASTNode parent = node.getTreeParent();
      // True only when the doc comment opens its parent node.
      return parent != null && parent.getFirstChildNode() == node;
    }

    return false;
  }

  @Override
  public boolean isIncomplete() {
    return isIncomplete(myNode);
  }

  private static boolean isIncomplete(ASTNode node) {
    // Walks down the rightmost non-whitespace child at each level; the node is incomplete if that
    // path ends in an error element, for example a call left as `foo(` whose parse ends in an
    // error.
    ASTNode lastChild = node.getLastChildNode();
    while (lastChild != null && lastChild.getPsi() instanceof PsiWhiteSpace) {
      lastChild = lastChild.getTreePrev();
    }

    // A node whose children are all whitespace, or that has none, counts as complete.
    if (lastChild == null) return false;
    if (lastChild.getPsi() instanceof PsiErrorElement) return true;
    return isIncomplete(lastChild);
  }

  @Override
  public boolean isLeaf() {
    // Doc comments always report a non-leaf, even without child nodes, so the formatter asks
    // getChildAttributes about them.
    if (myNode.getElementType() == JSTokenTypes.DOC_COMMENT) {
      return false;
    }
    return myNode.getFirstChildNode() == null;
  }

  @Nullable
  static JSBlock getPreviousJSBlock(List<Block> blocks, int newChildIndex) {
    // Index newChildIndex - 1 is the sibling just before the insertion point.
    return getJSBlockByIndex(blocks, newChildIndex - 1);
  }

  /**
   * With INDENT_CASE_FROM_SWITCH and INDENT_SIZE 4, a case label gets one normal indent and a
   * statement inside a case gets 8 spaces; without the option, labels get none and statements one
   * normal indent.
   */
  static Indent calculateIndentInSwitch(@Nullable JSBlock prevBlock, @NotNull CommonCodeStyleSettings commonSettings) {
    final boolean indentCase = commonSettings.INDENT_CASE_FROM_SWITCH;
    final Indent defaultIndent = indentCase ? Indent.getNormalIndent() : Indent.getNoneIndent();
    final Indent indentFromCase = indentCase ? getIndentWithNormal(commonSettings) : Indent.getNormalIndent();
    // With no previous block the new line is treated like a fresh case label.
    if (prevBlock == null) return defaultIndent;

    ASTNode prevNode = prevBlock.getNode();
    // Skips at most one whitespace node to reach the real previous node.
    if (prevNode.getPsi() instanceof PsiWhiteSpace) {
      prevNode = prevNode.getTreePrev();
    }
    if (prevNode == null) return defaultIndent;

    if (JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(prevNode.getElementType())) {
      ASTNode caseChild = prevNode.getLastChildNode();
      // A case clause that ends in break or return is finished, so the next line starts a new
      // label at the default indent.
      if (caseChild != null && (caseChild.getElementType() == JSElementTypes.BREAK_STATEMENT ||
                                caseChild.getElementType() == JSStubElementTypes.RETURN_STATEMENT)) {
        return defaultIndent;
      }
    }
    else if (prevNode.getElementType() == JSTokenTypes.LBRACE) {
      return defaultIndent;
    }

    // Otherwise the new line continues the current case's statements.
    return indentFromCase;
  }

  @NotNull
  private static Indent getIndentWithNormal(@NotNull CommonCodeStyleSettings commonSettings) {
    CommonCodeStyleSettings.IndentOptions indentOptions = commonSettings.getIndentOptions();
    assert indentOptions != null;
    // Twice the indent size: one step for the case label plus one for the statements under it; the
    // assert expects indent options to be present.
    return Indent.getSpaceIndent(indentOptions.INDENT_SIZE * 2);
  }
}
