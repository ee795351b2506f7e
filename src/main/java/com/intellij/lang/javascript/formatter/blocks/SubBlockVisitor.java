/*
 * Turns one syntax node into the list of formatting blocks for its children. The constructor
 * caches the settings and formatting mode from the block context. Each call to visit walks the
 * node's children in tree order and skips empty and whitespace nodes. For every other child it
 * asks getIndent, getWrap and a fresh local alignment factory, then lets the context build the
 * block. Blocks pile up in one list that getBlocks returns. The per-node wrap map is cleared at
 * the start of each visit, but the block list is not, so a second visit on the same visitor
 * appends to the first result.
 */
package com.intellij.lang.javascript.formatter.blocks;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingMode;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSBlockContext;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.formatter.JSFormatterUtil;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.JSLocalAlignmentFactory;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.types.JSClassElementTypeBase;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.formatter.xml.XmlTagBlock;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the child blocks of a JavaScript block: one block per non-blank child node, with the
 * indent, wrap and alignment the code style gives it in its parent. Dialects refine the rules by
 * overriding {@link #getIndent}, {@link #getWrap} and the alignment factory.
 */
public class SubBlockVisitor {
  /**
   * Parent block handed to the context for every child block it creates; may be null.
   */
  @Nullable protected final JSBlock myBlock;
  /**
   * Shared factory: set as the fallback of each visit's local factory and passed on to every child
   * block, so alignments can span different nodes.
   */
  @Nullable protected final ASTNodeBasedAlignmentFactory myAlignmentFactory;
  @NotNull protected final JSBlockContext myBlockContext;
  /**
   * Cached once from the context in the constructor, together with the three fields below; the
   * visitor never re-reads them, so it reflects the settings at construction time.
   */
  @NotNull protected final CodeStyleSettings mySettings;
  @NotNull protected final CommonCodeStyleSettings myCommonSettings;
  @NotNull protected final JSCodeStyleSettings myCustomSettings;
  @NotNull protected final FormattingMode myFormattingMode;

  /**
   * Filled by visit in child order; getBlocks hands out this live list, not a copy.
   */
  private final List<Block> myBlocks = new ArrayList<>();
  /** Wraps of the node being visited, one per wrap setting, so its children wrap together. */
  private final Map<Integer, Wrap> myNodeWraps = new HashMap<>();

  public SubBlockVisitor(@Nullable JSBlock block,
                         @Nullable ASTNodeBasedAlignmentFactory alignmentFactory,
                         @NotNull JSBlockContext jsBlockContext) {
    myBlock = block;
    myAlignmentFactory = alignmentFactory;
    myBlockContext = jsBlockContext;
    mySettings = jsBlockContext.getTopSettings();
    myCommonSettings = jsBlockContext.getCommonSettings();
    myCustomSettings = jsBlockContext.getDialectSettings();
    myFormattingMode = jsBlockContext.getFormattingMode();
  }

  @NotNull
  public List<Block> getBlocks() {
    return myBlocks;
  }

  /**
   * Builds one block per non-blank child of node and appends it to myBlocks.
   */
  public void visit(@NotNull ASTNode node) {
    // Per-setting wraps belong to one parent node, so wraps left by a previous visit must not be
    // reused by this node's children.
    myNodeWraps.clear();
    // A new local factory per visit makes alignment groups start fresh for each node, with the
    // shared factory set as its fallback.
    JSLocalAlignmentFactory alignmentFactory = createLocalAlignmentFactory(mySettings);
    alignmentFactory.setSharedAlignmentFactory(myAlignmentFactory);
    // One indent object for this node, passed to getIndent for each child, so every child that
    // receives it holds the same Indent instance.
    Indent sharedSmartIndent = Indent.getSmartIndent(Indent.Type.CONTINUATION);
    // Non-null only when the node is one of the list kinds in getListWrapSetting.
    Wrap sharedWrap = createSharedWrap(node);

    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      // Both PsiWhiteSpace nodes and JS WHITE_SPACE tokens are skipped, as are zero-length nodes,
      // so they never become blocks.
      if (child.getTextLength() == 0 || child.getPsi() instanceof PsiWhiteSpace || child.getElementType() == JSTokenTypes.WHITE_SPACE) {
        continue;
      }
      Indent indent = getIndent(node, child, sharedSmartIndent);
      Wrap wrap = getWrap(node, child, sharedWrap);
      Alignment alignment = alignmentFactory.getAlignment(child);
      myBlocks.add(myBlockContext.createBlock(child, wrap, alignment, indent, myAlignmentFactory, myBlock));
    }
  }

  /**
   * Hook for dialects to supply their own local alignment rules; this version builds from the
   * common settings and the formatting mode.
   */
  protected JSLocalAlignmentFactory createLocalAlignmentFactory(@NotNull CodeStyleSettings settings) {
    return new JSLocalAlignmentFactory(myCommonSettings, myFormattingMode);
  }

  /**
   * A wrap shared by all the items of a list node (arguments, parameters, array elements...), so
   * a "wrap always" or "chop down" setting applies to the whole list.
   */
  @Nullable
  private Wrap createSharedWrap(@NotNull ASTNode node) {
    // Example: for an ARGUMENT_LIST, CALL_PARAMETERS_WRAP gives the wrap type; a negative result
    // means the node is not a list, and no shared wrap is made.
    int setting = getListWrapSetting(node.getElementType(), node);
    return setting >= 0 ? Wrap.createWrap(setting, false) : null;
  }

  /**
   * Maps a list node type to its wrap setting from the common or the dialect settings; -1 for
   * every other type, which callers read as "not a list".
   */
  private int getListWrapSetting(@NotNull IElementType nodeType, @NotNull ASTNode node) {
    if (nodeType == JSElementTypes.ARGUMENT_LIST) return myCommonSettings.CALL_PARAMETERS_WRAP;
    if (JSElementTypes.PARAMETER_LISTS.contains(nodeType)) return myCommonSettings.METHOD_PARAMETERS_WRAP;
    if (nodeType == JSElementTypes.ARRAY_LITERAL_EXPRESSION) return myCommonSettings.ARRAY_INITIALIZER_WRAP;
    if (nodeType == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION) return myCustomSettings.OBJECT_LITERAL_WRAP;
    if (JSElementTypes.VAR_STATEMENTS.contains(nodeType)) return myCustomSettings.VAR_DECLARATION_WRAP;
    if (nodeType == ES6StubElementTypes.NAMED_IMPORTS) return myCustomSettings.IMPORTS_WRAP;
    if (JSElementTypes.EXTENDS_IMPLEMENTS_LISTS.contains(nodeType)) return myCommonSettings.EXTENDS_LIST_WRAP;
    return -1;
  }

  /**
   * The indent of a child relative to its parent node. Statements of blocks and members of
   * classes and literals are indented, list items and the rest of an expression after its first
   * part get a continuation indent, braces and the parts of declarations get none.
   */
  @Nullable
  protected Indent getIndent(ASTNode node, ASTNode child, @Nullable Indent sharedSmartIndent) {
    IElementType nodeType = node.getElementType();
    IElementType childType = child.getElementType();
    PsiElement nodePsi = node.getPsi();

    // Checks run in order and the first that matches decides. Children at file level and of
    // embedded script contents are never indented.
    if (nodeType instanceof JSFileElementType || nodePsi instanceof JSFile ||
        JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS.contains(nodeType)) {
      return Indent.getNoneIndent();
    }
    // The first child is the opening of the doc comment; every later part is shifted by one space.
    if (nodeType == JSTokenTypes.DOC_COMMENT || nodeType == JSStubElementTypes.DOC_COMMENT) {
      return child == node.getFirstChildNode() ? Indent.getNoneIndent() : Indent.getSpaceIndent(1);
    }
    // Attribute lists get no indent whatever their parent is, which is why this check comes before
    // the parent-specific rules.
    if (JSStubElementTypes.ATTRIBUTE_LISTS.contains(childType)) {
      return Indent.getNoneIndent();
    }

    // Inside a block, braces stay at the block's level and everything else gets a normal indent,
    // except the body of a package statement when the dialect setting says not to indent package
    // children.
    if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(nodeType)) {
      if (isBrace(childType)) return Indent.getNoneIndent();
      ASTNode parent = node.getTreeParent();
      if (parent != null && parent.getElementType() == JSStubElementTypes.PACKAGE_STATEMENT &&
          myCustomSettings.INDENT_PACKAGE_CHILDREN == JSCodeStyleSettings.DO_NOT_INDENT) {
        return Indent.getNoneIndent();
      }
      return Indent.getNormalIndent();
    }

    // For classes, object literals, TypeScript object types and enums, modules and named imports,
    // only what follows an opening brace is indented. Example: in "class A { m() {} }" the
    // keyword, A and the braces get none, and m gets normal.
    if (nodeType instanceof JSClassElementTypeBase || nodeType == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION ||
        nodePsi instanceof TypeScriptObjectType || nodePsi instanceof TypeScriptEnum ||
        JSExtendedLanguagesTokenSetProvider.MODULES.contains(nodeType) || nodeType == ES6StubElementTypes.NAMED_IMPORTS) {
      return isInsideBraces(node, child) ? Indent.getNormalIndent() : Indent.getNoneIndent();
    }

    // Array elements are indented; the brackets are not.
    if (nodeType == JSElementTypes.ARRAY_LITERAL_EXPRESSION) {
      return childType == JSTokenTypes.LBRACKET || childType == JSTokenTypes.RBRACKET ? Indent.getNoneIndent() : Indent.getNormalIndent();
    }

    // The opening parenthesis stays put. The closing one does too, unless
    // JSFormatterUtil.isEnterAtNewArgument says otherwise for this mode and node. Every item gets
    // a continuation indent without the first.
    if (nodeType == JSElementTypes.ARGUMENT_LIST || JSElementTypes.PARAMETER_LISTS.contains(nodeType)) {
      if (childType == JSTokenTypes.LPAR) return Indent.getNoneIndent();
      if (childType == JSTokenTypes.RPAR && !JSFormatterUtil.isEnterAtNewArgument(myFormattingMode, child)) return Indent.getNoneIndent();
      return Indent.getContinuationWithoutFirstIndent();
    }

    // Only case clauses can be indented inside a switch, and only if INDENT_CASE_FROM_SWITCH is
    // set; the keyword, parentheses and braces get none.
    if (nodeType == JSElementTypes.SWITCH_STATEMENT) {
      if (JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(childType)) {
        return myCommonSettings.INDENT_CASE_FROM_SWITCH ? Indent.getNormalIndent() : Indent.getNoneIndent();
      }
      return Indent.getNoneIndent();
    }
    // Inside a case clause, a nested block gets none and statements get normal; the case keyword,
    // its expression and the colon get none.
    if (JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(nodeType)) {
      if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(childType)) return Indent.getNoneIndent();
      return isStatementLike(childType) ? Indent.getNormalIndent() : Indent.getNoneIndent();
    }

    if (isLoopOrConditional(nodeType)) {
      // a body that is not a block is indented; the parts in parentheses continue the header
      if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(childType)) return Indent.getNoneIndent();
      // The if that follows else stays at the level of the outer if, so an "else if" chain does
      // not step further in with each branch.
      if (childType == JSElementTypes.IF_STATEMENT && isAfterElse(child)) return Indent.getNoneIndent();
      // Example: in "for (i = 0; i < n; i++) x;" the three header parts follow an unclosed "(" and
      // get a continuation indent; x follows the matching ")" and falls through to the statement
      // check.
      if (isInsideParentheses(node, child)) return Indent.getContinuationIndent();
      if (isStatementLike(childType)) return Indent.getNormalIndent();
      return Indent.getNoneIndent();
    }

    // The parentheses stay at the outer level; the content gets a continuation indent unless
    // shouldIndentParenthesized rules it out.
    if (nodeType == JSElementTypes.PARENTHESIZED_EXPRESSION) {
      if (childType == JSTokenTypes.LPAR || childType == JSTokenTypes.RPAR) return Indent.getNoneIndent();
      return shouldIndentParenthesized(node) ? Indent.getContinuationWithoutFirstIndent() : Indent.getNoneIndent();
    }

    // Since && binds tighter than ||, this covers all functions, and every statement except
    // variable statements, which have their own rule below.
    if (JSElementTypes.FUNCTIONS.contains(nodeType) || JSExtendedLanguagesTokenSetProvider.STATEMENTS.contains(nodeType) &&
                                                       !JSElementTypes.VAR_STATEMENTS.contains(nodeType)) {
      // declarations and statements: keyword, name, parameters and body start on the same level;
      // an expression after the keyword (return, throw) continues the line
      if (child == node.getFirstChildNode() || isBrace(childType) ||
          JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(childType) ||
          JSElementTypes.PARAMETER_LISTS.contains(childType) || isStatementLike(childType)) {
        return Indent.getNoneIndent();
      }
      // Only expression children get the shared smart indent. Example: the value in "return a +
      // b"; other tokens, such as a name, get none.
      return JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(childType) ? sharedSmartIndent : Indent.getNoneIndent();
    }

    // In "var a = 1,\n b = 2;" the keyword and the semicolon get none, and the declarations get a
    // continuation indent without the first.
    if (JSElementTypes.VAR_STATEMENTS.contains(nodeType)) {
      return FormatterUtil.getPreviousNonWhitespaceSibling(child) == null || childType == JSTokenTypes.SEMICOLON
             ? Indent.getNoneIndent() : Indent.getContinuationWithoutFirstIndent();
    }

    // the rest of an expression after its first part
    if (JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(nodeType) || JSElementTypes.BODY_VARIABLES.contains(nodeType) ||
        JSExtendedLanguagesTokenSetProvider.PROPERTIES.contains(nodeType)) {
      // The first part of an expression or property starts where the expression starts.
      if (FormatterUtil.getPreviousNonWhitespaceSibling(child) == null) return Indent.getNoneIndent();
      // Blocks and function expressions inside an expression get no indent, rather than the
      // continuation indent the other parts get.
      if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(childType) || JSElementTypes.FUNCTION_EXPRESSIONS.contains(childType)) {
        return Indent.getNoneIndent();
      }
      // Every other later part, such as the operator and right operand of a binary expression,
      // shares the node's smart continuation indent.
      return sharedSmartIndent;
    }
    // Any parent type not matched above gives its children no indent.
    return Indent.getNoneIndent();
  }

  private static boolean isBrace(@NotNull IElementType type) {
    return type == JSTokenTypes.LBRACE || type == JSTokenTypes.RBRACE;
  }

  private static boolean isStatementLike(@NotNull IElementType type) {
    return JSExtendedLanguagesTokenSetProvider.STATEMENTS.contains(type) ||
           JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS.contains(type);
  }

  private static boolean isLoopOrConditional(@NotNull IElementType type) {
    return type == JSElementTypes.IF_STATEMENT || type == JSElementTypes.FOR_STATEMENT || type == JSElementTypes.FOR_IN_STATEMENT ||
           type == JSElementTypes.WHILE_STATEMENT || type == JSElementTypes.DOWHILE_STATEMENT || type == JSElementTypes.WITH_STATEMENT ||
           type == JSElementTypes.LABELED_STATEMENT;
  }

  private static boolean isAfterElse(@NotNull ASTNode child) {
    ASTNode previous = FormatterUtil.getPreviousNonWhitespaceSibling(child);
    return previous != null && previous.getElementType() == JSTokenTypes.ELSE_KEYWORD;
  }

  /**
   * Between the opening and the closing brace of the node (members of a class, properties of a
   * literal).
   */
  private static boolean isInsideBraces(@NotNull ASTNode node, @NotNull ASTNode child) {
    if (isBrace(child.getElementType())) return false;
    // Scans every earlier sibling; any opening brace, plain or LBRACE_OR, counts.
    for (ASTNode previous = child.getTreePrev(); previous != null; previous = previous.getTreePrev()) {
      if (previous.getElementType() == JSTokenTypes.LBRACE || previous.getElementType() == JSTokenTypes.LBRACE_OR) return true;
    }
    return false;
  }

  private static boolean isInsideParentheses(@NotNull ASTNode node, @NotNull ASTNode child) {
    // Counts the "(" minus the ")" among earlier siblings; a positive count means an opening
    // parenthesis before the child is still unclosed.
    int depth = 0;
    for (ASTNode previous = child.getTreePrev(); previous != null; previous = previous.getTreePrev()) {
      IElementType type = previous.getElementType();
      if (type == JSTokenTypes.RPAR) depth--;
      else if (type == JSTokenTypes.LPAR) depth++;
    }
    // Example: for the body in "while (c) x" the count is 1 - 1 = 0, so the result is false. The
    // closing parenthesis itself is never counted as inside.
    return depth > 0 && child.getElementType() != JSTokenTypes.RPAR;
  }

  /**
   * The wrap of a child: items of lists wrap by the list's setting, the branches of a conditional
   * by the ternary setting, the right side of an assignment by the assignment setting.
   */
  @Nullable
  protected Wrap getWrap(ASTNode node, ASTNode child, @Nullable Wrap sharedWrap) {
    // Conditionals are checked first, then list nodes, then assignments and variables; any other
    // node gives no wrap.
    if (node == null) return null;
    IElementType nodeType = node.getElementType();
    IElementType childType = child.getElementType();

    if (nodeType == JSElementTypes.CONDITIONAL_EXPRESSION) {
      return getWrapForConditional(node, child, sharedWrap);
    }

    int listSetting = getListWrapSetting(nodeType, node);
    if (listSetting >= 0) {
      // In a list, only the items wrap; separators, comments, parentheses, brackets and braces
      // never do.
      if (childType == JSTokenTypes.COMMA || childType == JSTokenTypes.SEMICOLON || JSTokenTypes.COMMENTS.contains(childType) ||
          childType == JSTokenTypes.LPAR || childType == JSTokenTypes.RPAR || childType == JSTokenTypes.LBRACKET ||
          childType == JSTokenTypes.RBRACKET || isBrace(childType)) {
        return null;
      }
      // In a variable statement only the declarations wrap, not the keyword.
      if (JSElementTypes.VAR_STATEMENTS.contains(nodeType) && !JSElementTypes.BODY_VARIABLES.contains(childType)) return null;
      // In an extends or implements list only the member types wrap, not the keyword.
      if (JSElementTypes.EXTENDS_IMPLEMENTS_LISTS.contains(nodeType) && childType != JSStubElementTypes.EXTENDS_LIST_MEMBER) return null;
      // In visit the shared wrap is non-null exactly when this setting is non-negative, since both
      // come from getListWrapSetting, so all items of the list get the shared wrap.
      return getCurrentWrap(sharedWrap, listSetting);
    }

    // Only the child right after "=" wraps, by ASSIGNMENT_WRAP. Passing null skips the list wrap,
    // so the wrap comes from the node's per-setting map.
    if (nodeType == JSStubElementTypes.ASSIGNMENT_EXPRESSION || JSElementTypes.BODY_VARIABLES.contains(nodeType)) {
      ASTNode previous = FormatterUtil.getPreviousNonWhitespaceSibling(child);
      if (previous != null && previous.getElementType() == JSTokenTypes.EQ) {
        return getCurrentWrap(null, myCommonSettings.ASSIGNMENT_WRAP);
      }
    }
    return null;
  }

  /**
   * The shared wrap when there is one, otherwise the node's wrap of the given setting: created on
   * first use, then reused for the other children of the node.
   */
  @NotNull
  protected Wrap getCurrentWrap(@Nullable Wrap sharedWrap, int wrapType) {
    if (sharedWrap != null) return sharedWrap;
    // Keyed by the setting value, and cleared on each visit. Example: both branches of one
    // conditional ask for TERNARY_OPERATION_WRAP and get the same Wrap object.
    return myNodeWraps.computeIfAbsent(wrapType, type -> Wrap.createWrap(type, false));
  }

  /**
   * A conditional wraps before its "?" and ":" when the signs go to the next line, after them
   * otherwise.
   */
  @Nullable
  protected Wrap getWrapForConditional(@NotNull ASTNode node, @NotNull ASTNode child, @Nullable Wrap sharedWrap) {
    // In visit a conditional is not a list, so sharedWrap is null here, and the wrap comes from
    // the node's map.
    IElementType childType = child.getElementType();
    boolean isSign = childType == JSTokenTypes.QUEST || childType == JSTokenTypes.COLON;
    if (myCommonSettings.TERNARY_OPERATION_SIGNS_ON_NEXT_LINE) {
      // Example, "a ? b : c" with signs on the next line: only "?" and ":" get the wrap.
      return isSign ? getCurrentWrap(sharedWrap, myCommonSettings.TERNARY_OPERATION_WRAP) : null;
    }
    ASTNode previous = FormatterUtil.getPreviousNonWhitespaceSibling(child);
    boolean afterSign = previous != null && (previous.getElementType() == JSTokenTypes.QUEST || previous.getElementType() == JSTokenTypes.COLON);
    // Otherwise the operands right after a sign, b and c in the example, get the wrap; the
    // condition a and the signs get none.
    return afterSign && !isSign ? getCurrentWrap(sharedWrap, myCommonSettings.TERNARY_OPERATION_WRAP) : null;
  }

  /**
   * The content of parentheses is indented unless the parentheses only wrap a value that starts
   * its own construct: markup, or the body of an arrow function or a return.
   */
  public static boolean shouldIndentParenthesized(@NotNull ASTNode parenthesized) {
    // Example: in "return (\n <div/>\n)" the parent is a return, so the content is not indented.
    // The same holds for a parenthesized arrow function body.
    ASTNode parent = parenthesized.getTreeParent();
    IElementType parentType = parent != null ? parent.getElementType() : null;
    if (parentType == JSStubElementTypes.RETURN_STATEMENT || parentType != null && JSElementTypes.FUNCTION_EXPRESSIONS.contains(parentType)) {
      return false;
    }
    // Any direct child that is an XML literal turns the indent off, not only the first one.
    for (ASTNode child = parenthesized.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (JSElementTypes.XML_LITERALS.contains(child.getElementType())) return false;
    }
    return true;
  }

  /**
   * Markup inside JavaScript (JSX): formatted as XML, while the script it embeds is formatted as
   * JavaScript again.
   */
  public static class JSXmlTagBlock extends XmlTagBlock {
    /**
     * Passed down to nested tags, so script embedded at any depth of the markup is built by the
     * JavaScript block context; null turns such children into plain XML blocks.
     */
    @Nullable private final JSBlock myParentJSBlock;

    public JSXmlTagBlock(@NotNull ASTNode node,
                         @Nullable Wrap wrap,
                         @Nullable Alignment alignment,
                         @NotNull XmlFormattingPolicy policy,
                         @Nullable Indent indent,
                         @Nullable JSBlock parentJSBlock) {
      super(node, wrap, alignment, policy, indent);
      myParentJSBlock = parentJSBlock;
    }

    @Override
    protected List<Block> buildChildren() {
      List<Block> result = new ArrayList<>();
      for (ASTNode child = myNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        // Children that are empty or only whitespace become no blocks.
        if (child.getTextLength() == 0 || child.getText().isBlank()) continue;
        PsiElement psi = child.getPsi();
        Indent indent = psi instanceof XmlTag ? Indent.getNormalIndent() : Indent.getNoneIndent();
        if (psi instanceof XmlTag) {
          // Nested tags are indented one level and recurse with this same class, keeping the
          // parent JavaScript block.
          result.add(new JSXmlTagBlock(child, null, null, myXmlFormattingPolicy, indent, myParentJSBlock));
        }
        else if (psi instanceof JSElement && myParentJSBlock != null) {
          // Embedded script is built through the parent block's context with a normal indent and
          // no wrap, alignment or shared factory.
          result.add(myParentJSBlock.myBlockContext.createBlock(child, null, null, Indent.getNormalIndent(), null, myParentJSBlock));
        }
        else {
          // Text, attributes and script without a parent JavaScript block stay plain XML blocks;
          // only tags get an indent.
          result.add(new XmlTagBlock(child, null, null, myXmlFormattingPolicy, indent));
        }
      }
      return result;
    }
  }
}
