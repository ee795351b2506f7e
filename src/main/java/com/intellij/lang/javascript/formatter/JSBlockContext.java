/*
 * Builds formatting blocks for JavaScript and its dialects, and supplies the matching spacing
 * strategies and sub-block visitors, all sharing one set of code style settings and one formatting
 * mode. createBlock first sends JSX literals (only when an XML policy has been set), string
 * templates holding formattable injections, and template-language outer elements to specialised
 * blocks. Anything else falls through to createSubBlock, which picks a binary-expression,
 * argument-list, parameter, dot or default block from the node type and its parent type. Spacing
 * processors and sub-block visitors switch to typed variants for the FLOW_JS language and
 * TypeScript-kind dialects.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingMode;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.formatter.blocks.JSBlock;
import com.intellij.lang.javascript.formatter.blocks.JSBlockEx;
import com.intellij.lang.javascript.formatter.blocks.JSParameterBlock;
import com.intellij.lang.javascript.formatter.blocks.JSParameterListBlock;
import com.intellij.lang.javascript.formatter.blocks.JSSpacingStrategy;
import com.intellij.lang.javascript.formatter.blocks.SubBlockVisitor;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.lang.javascript.injections.JSFormattableInjectionUtil;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.typescript.formatter.TypedJSSpacingProcessor;
import com.intellij.lang.typescript.formatter.blocks.TypedJSSubBlockVisitor;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.webcore.formatter.chainedMethods.CallChainDotBlock;
import com.intellij.xml.template.formatter.TemplateFormatUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is a single entry point to create formatting blocks and related objects
 * such as spacing strategies and sub-block visitors during code formatting.
 * In order to create an instance of context one should specify the top code style settings
 * and formatted dialect language.
 */
public class JSBlockContext {
  /**
   * Read only in createBlock; while it is null, JSX literal nodes are not turned into XML tag
   * blocks and take the ordinary sub-block path instead.
   */
  @Nullable protected XmlFormattingPolicy myPolicy;
  @NotNull private final CodeStyleSettings myTopSettings;
  @NotNull private final Language myDialect;
  /**
   * Holds either the settings given to the constructor or, when those are null, the custom
   * settings looked up for the dialect.
   */
  @NotNull private final JSCodeStyleSettings myDialectSettings;
  @NotNull private final CommonCodeStyleSettings myCommonSettings;
  @NotNull private final FormattingMode myFormattingMode;

  public JSBlockContext(@NotNull CodeStyleSettings topSettings,
                        @NotNull Language dialect,
                        @Nullable JSCodeStyleSettings dialectSettings,
                        @NotNull FormattingMode formattingMode) {
    myTopSettings = topSettings;
    myFormattingMode = formattingMode;
    // Explicit dialect settings take priority; otherwise the settings class chosen for the dialect
    // is resolved through the top settings, so callers can pass null for the common case.
    myDialectSettings = ObjectUtils.coalesce(
      dialectSettings,
      topSettings.getCustomSettings(JSCodeStyleSettings.getSettingsClass(dialect))
    );
    myCommonSettings = topSettings.getCommonSettings(dialect);
    myDialect = dialect;
  }

  /**
   * Can be called after construction, so the same context can start producing JSX tag blocks once
   * a policy is supplied; passing null switches that off again.
   */
  public void setXmlFormattingPolicy(XmlFormattingPolicy policy) {
    myPolicy = policy;
  }

  @NotNull
  public static JSBlockContext createDefault(@NotNull CodeStyleSettings topSettings) {
    // Uses plain JavaScript as the dialect, lets the dialect settings be looked up from
    // topSettings, and selects full reformat mode.
    return new JSBlockContext(topSettings, JavascriptLanguage.INSTANCE, null, FormattingMode.REFORMAT);
  }

  @NotNull
  public FormattingMode getFormattingMode() {
    return myFormattingMode;
  }

  @NotNull
  public CodeStyleSettings getTopSettings() {
    return myTopSettings;
  }

  @NotNull
  public Language getDialect() {
    return myDialect;
  }

  @NotNull
  public JSCodeStyleSettings getDialectSettings() {
    return myDialectSettings;
  }

  @NotNull
  public CommonCodeStyleSettings getCommonSettings() {
    return myCommonSettings;
  }

  /**
   * The checks run in a fixed order, and the first match wins: JSX literal, injected string
   * template, outer template element, then the generic node-type dispatch in createSubBlock.
   */
  @NotNull
  public Block createBlock(@NotNull final ASTNode child,
                           @Nullable final Wrap wrap,
                           @Nullable final Alignment alignment,
                           @Nullable final Indent blockIndent,
                           @Nullable final ASTNodeBasedAlignmentFactory sharedAlignmentFactory,
                           @Nullable final JSBlock parentJsBlock) {
    if (child instanceof JSXmlLiteralExpression && myPolicy != null) {
      return new SubBlockVisitor.JSXmlTagBlock(child, wrap, alignment, myPolicy, blockIndent, parentJsBlock);
    }

    // Injections are considered only when a parent block exists and agrees to process them; with a
    // null parent, a string template is formatted as an ordinary node.
    if (child.getElementType() == JSStubElementTypes.STRING_TEMPLATE_EXPRESSION &&
        parentJsBlock != null && parentJsBlock.processInjections()) {
      if (JSFormattableInjectionUtil.hostContainsFormattableInjection(child.getPsi())) {
        return new FormattableInjectedBlockInJS(child, alignment, blockIndent, wrap, myTopSettings);
      }
    }

    if (child.getPsi() instanceof OuterLanguageElement) {
      final Block block = TemplateFormatUtil.buildTemplateLanguageBlock((OuterLanguageElement)child.getPsi(), myTopSettings, blockIndent);
      // A null result from the template builder is not final; the node then goes on to the generic
      // dispatch below.
      if (block != null) return block;
    }

    return createSubBlock(child, alignment, blockIndent, wrap, sharedAlignmentFactory, parentJsBlock);
  }

  @NotNull
  protected JSBlock createSubBlock(@NotNull ASTNode child,
                                   @Nullable Alignment myAlignment,
                                   @Nullable Indent indent,
                                   @Nullable Wrap wrap,
                                   @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory,
                                   @Nullable JSBlock parentBlock) {
    IElementType childType = child.getElementType();
    // When operands are indented separately, the block itself gets no indent and the flag is true;
    // otherwise it keeps the caller's indent. For example, in `return a + b` the return-statement
    // parent selects the first form.
    if (childType == JSElementTypes.BINARY_EXPRESSION) {
      return indentEachBinaryOperandSeparately(child, parentBlock)
             ? new JSBinaryExpressionBlock(child, myAlignment, Indent.getNoneIndent(), wrap, true, sharedAlignmentFactory, this)
             : new JSBinaryExpressionBlock(child, myAlignment, indent, wrap, false, sharedAlignmentFactory, this);
    }
    else if (childType == JSElementTypes.ARGUMENT_LIST) {
      return createParameterListBLock(child, myAlignment, indent, wrap, sharedAlignmentFactory);
    }
    else {
      ASTNode treeParent = child.getTreeParent();
      if (treeParent != null) {
        IElementType treeParentType = treeParent.getElementType();
        // Inside an argument list, each child except `(` and `,` becomes a parameter block. The
        // `)` token becomes one only when isEnterAtNewArgument accepts it for the current mode.
        // For `f(a, b)`, `a` and `b` become parameter blocks, while `(` and the comma fall through
        // to the default block.
        if (treeParentType == JSElementTypes.ARGUMENT_LIST) {
          if ((childType != JSTokenTypes.LPAR &&
               (childType != JSTokenTypes.RPAR ||
                JSFormatterUtil.isEnterAtNewArgument(myFormattingMode, child)) &&
               childType != JSTokenTypes.COMMA)
          ) {
            return createParameterBlock(child, myAlignment, indent, wrap, sharedAlignmentFactory);
          }
        }
        else if ((treeParentType == JSElementTypes.REFERENCE_EXPRESSION ||
                  treeParentType == ES6ElementTypes.BIND_EXPRESSION) &&
                 JSBlock.CALL_CHAIN_DOT_LIKE_TYPES.contains(childType)) {
          // Dot-like tokens directly under a reference or bind expression get a block marked as a
          // call-chain dot, so chained calls can be recognised.
          return new JSDotBlock(child, myAlignment, indent, wrap, sharedAlignmentFactory, this);
        }
      }
    }
    // Also reached by nodes without a parent and by argument-list punctuation excluded above.
    return createDefaultBlock(child, myAlignment, indent, wrap, sharedAlignmentFactory);
  }

  /**
   * Returns false when there is no tree parent or no parent block. Otherwise it returns true when
   * the binary expression sits in a return, an argument list, an assignment, a function
   * expression, a property, an if statement, a body-variable node, a parenthesized expression that
   * is not itself indented, or a non-first child of a conditional expression.
   */
  private static boolean indentEachBinaryOperandSeparately(@NotNull ASTNode child, @Nullable JSBlock parentBlock) {
    ASTNode treeParent = child.getTreeParent();

    if (treeParent == null || parentBlock == null) return false;

    IElementType treeParentElementType = treeParent.getElementType();
    // In a conditional expression only branch operands qualify: for `a + b ? c : d` the condition
    // `a + b` is the first child and yields false, while `x ? a + b : c` yields true for `a + b`.
    return treeParentElementType == JSStubElementTypes.RETURN_STATEMENT ||
           treeParentElementType == JSElementTypes.ARGUMENT_LIST ||
           (treeParentElementType == JSElementTypes.PARENTHESIZED_EXPRESSION &&
            !SubBlockVisitor.shouldIndentParenthesized(treeParent)) ||
           treeParentElementType == JSStubElementTypes.ASSIGNMENT_EXPRESSION ||
           JSElementTypes.FUNCTION_EXPRESSIONS.contains(treeParentElementType) ||
           JSStubElementTypes.PROPERTY == treeParentElementType ||
           JSElementTypes.IF_STATEMENT == treeParentElementType ||
           JSElementTypes.BODY_VARIABLES.contains(treeParentElementType) ||
           (treeParentElementType == JSElementTypes.CONDITIONAL_EXPRESSION &&
            child != treeParent.getFirstChildNode());
  }

  @NotNull
  public JSSpacingStrategy createSpacingStrategy(@NotNull ASTNode node) {
    // The lambda builds a fresh spacing processor for each pair of children, always with the
    // captured node as their parent, and calculates the spacing only when the strategy asks for
    // it.
    return new JSSpacingStrategy(myDialectSettings, getCommonSettings(),
                                 (child1, child2) -> createSpacingProcessor(node, child1, child2).calcSpacing());
  }

  @NotNull
  private JSSpacingProcessor createSpacingProcessor(ASTNode node, ASTNode child1, ASTNode child2) {
    // The dialect test is repeated on each call rather than cached; the typed processor is chosen
    // for the FLOW_JS language and TypeScript-kind dialects.
    return isTypedJSDialectFormatter(myDialect)
           ? new TypedJSSpacingProcessor(node, child1, child2, getTopSettings(), getDialect(), myDialectSettings)
           : new JSSpacingProcessor(node, child1, child2, getTopSettings(), getDialect(), myDialectSettings);
  }

  @NotNull
  public SubBlockVisitor createSubBlockVisitor(@NotNull JSBlock block,
                                               @Nullable ASTNodeBasedAlignmentFactory alignmentFactory) {
    // Uses the same dialect test as spacing, so typed sub-block visiting and typed spacing are
    // always chosen together.
    return isTypedJSDialectFormatter(myDialect)
           ? new TypedJSSubBlockVisitor(block, alignmentFactory, this)
           : new SubBlockVisitor(block, alignmentFactory, this);
  }

  @NotNull
  private JSBlock createParameterListBLock(@NotNull ASTNode child,
                                           @Nullable Alignment myAlignment,
                                           @Nullable Indent indent,
                                           @Nullable Wrap wrap,
                                           @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory) {
    return new JSParameterListBlock(child, myAlignment, indent, wrap, sharedAlignmentFactory, this);
  }

  @NotNull
  private JSBlock createParameterBlock(@NotNull ASTNode child,
                                       @Nullable Alignment myAlignment,
                                       @Nullable Indent indent,
                                       @Nullable Wrap wrap,
                                       @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory) {
    return new JSParameterBlock(child, myAlignment, indent, wrap, sharedAlignmentFactory, this);
  }

  @NotNull
  private JSBlock createDefaultBlock(@NotNull ASTNode child,
                                     @Nullable Alignment myAlignment,
                                     @Nullable Indent indent,
                                     @Nullable Wrap wrap,
                                     @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory) {
    return new JSBlockEx(child, myAlignment, indent, wrap, sharedAlignmentFactory, this);
  }

  private static boolean isTypedJSDialectFormatter(@NotNull Language formattedLanguage) {
    // isKindOf also matches languages derived from TypeScript, not only TypeScript itself.
    return formattedLanguage == JavaScriptSupportLoader.FLOW_JS || formattedLanguage.isKindOf(JavaScriptSupportLoader.TYPESCRIPT);
  }
  
  /**
   * Adds no members to JSBlockEx; its only role is to carry the CallChainDotBlock marker so
   * chained-method formatting can tell dot tokens from other blocks.
   */
  private static class JSDotBlock extends JSBlockEx implements CallChainDotBlock {
    JSDotBlock(@NotNull ASTNode node,
               @Nullable Alignment alignment,
               @Nullable Indent indent,
               @Nullable Wrap wrap,
               @Nullable ASTNodeBasedAlignmentFactory sharedAlignmentFactory,
               @NotNull JSBlockContext jsBlockContext) {
      super(node, alignment, indent, wrap, sharedAlignmentFactory, jsBlockContext);
    }
  }
}
