/*
 * Defines the element types that the CSS lexer, parser and PSI layer use to label tokens and tree
 * nodes, plus token sets that group those types. Stub-backed types cover selectors, rulesets,
 * declarations, imports and media rules. The other constants are plain token or composite types,
 * and whitespace and bad characters reuse the platform's own types. Declaration blocks and nested
 * stylesheets are lazily parsed, and the parser language for them comes from the surrounding
 * stylesheet, with plain CSS as the fallback. The nested declaration-block type counts braces to
 * decide whether edited block text can be reparsed in place, and it leaves block text inside
 * namespaced XML attributes unparsed.
 */
package com.intellij.psi.css.impl;

import com.intellij.css.util.CssPsiUtil;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.TokenType;
import com.intellij.psi.css.CssFileElementType;
import com.intellij.psi.css.impl.parsing.CssParser2;
import com.intellij.psi.css.impl.stubs.CssAttributeStubElementType;
import com.intellij.psi.css.impl.stubs.CssClassStubElementType;
import com.intellij.psi.css.impl.stubs.CssCustomMixinStubElementType;
import com.intellij.psi.css.impl.stubs.CssDeclarationStubElementType;
import com.intellij.psi.css.impl.stubs.CssIdSelectorStubElementType;
import com.intellij.psi.css.impl.stubs.CssImportStubElementType;
import com.intellij.psi.css.impl.stubs.CssMediaStubElementType;
import com.intellij.psi.css.impl.stubs.CssPseudoClassStubElementType;
import com.intellij.psi.css.impl.stubs.CssPseudoElementStubElementType;
import com.intellij.psi.css.impl.stubs.CssPseudoPageStubElementType;
import com.intellij.psi.css.impl.stubs.CssRulesetListStubElementType;
import com.intellij.psi.css.impl.stubs.CssRulesetStubElementType;
import com.intellij.psi.css.impl.stubs.CssSelectorListStubElementType;
import com.intellij.psi.css.impl.stubs.CssSelectorStubElementType;
import com.intellij.psi.css.impl.stubs.CssSimpleSelectorStubElementType;
import com.intellij.psi.css.impl.stubs.CssStylesheetStubElementType;
import com.intellij.psi.css.impl.util.CssStylesheetLazyElementType;
import com.intellij.psi.impl.source.tree.Factory;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IErrorCounterReparseableElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.ILazyParseableElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.CharTable;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * The annotation only turns off spell checking for the abbreviated constant names. Interface
 * fields are implicitly public static final, so each constant is one shared instance, created when
 * the interface is initialized.
 */
@SuppressWarnings("SpellCheckingInspection")
public interface CssElementTypes {

  // Stubs
  CssStylesheetStubElementType CSS_STYLESHEET = new CssStylesheetStubElementType("CSS_STYLESHEET", CSSLanguage.INSTANCE);
  /**
   * These types come from stub element type classes, so the nodes they label can be represented by
   * stubs as well as by full trees. Each is constructed once, here.
   */
  CssRulesetListStubElementType CSS_RULESET_LIST = new CssRulesetListStubElementType();
  CssRulesetStubElementType CSS_RULESET = new CssRulesetStubElementType();
  CssSelectorListStubElementType CSS_SELECTOR_LIST = new CssSelectorListStubElementType();
  CssSelectorStubElementType CSS_SELECTOR = new CssSelectorStubElementType();
  CssSimpleSelectorStubElementType CSS_SIMPLE_SELECTOR = new CssSimpleSelectorStubElementType();
  CssClassStubElementType CSS_CLASS = new CssClassStubElementType();
  CssIdSelectorStubElementType CSS_ID_SELECTOR = new CssIdSelectorStubElementType();
  CssAttributeStubElementType CSS_ATTRIBUTE = new CssAttributeStubElementType();
  CssPseudoClassStubElementType CSS_PSEUDO_CLASS = new CssPseudoClassStubElementType();
  CssPseudoElementStubElementType CSS_PSEUDO_ELEMENT = new CssPseudoElementStubElementType();
  CssPseudoPageStubElementType CSS_PSEUDO_PAGE = new CssPseudoPageStubElementType();
  CssCustomMixinStubElementType CSS_CUSTOM_MIXIN = new CssCustomMixinStubElementType();
  CssDeclarationStubElementType CSS_DECLARATION = new CssDeclarationStubElementType();
  CssImportStubElementType CSS_IMPORT = new CssImportStubElementType();
  CssMediaStubElementType CSS_MEDIA = new CssMediaStubElementType();


  IElementType CSS_UNICODE_RANGE = new CssElementTypeImpl("CSS_UNICODE_RANGE");
  IElementType CSS_IDENT = new CssElementTypeImpl("CSS_IDENT");
  IElementType CSS_LBRACE = new CssElementTypeImpl("CSS_LBRACE");
  IElementType CSS_RBRACE = new CssElementTypeImpl("CSS_RBRACE");
  IElementType CSS_COLON = new CssElementTypeImpl("CSS_COLON");
  IElementType CSS_SEMICOLON = new CssElementTypeImpl("CSS_SEMICOLON");
  IElementType CSS_NUMBER = new CssElementTypeImpl("CSS_NUMBER");
  IElementType CSS_COMMA = new CssElementTypeImpl("CSS_COMMA");
  IElementType CSS_PERCENT = new CssElementTypeImpl("CSS_PERCENT");
  IElementType CSS_PERIOD = new CssElementTypeImpl("CSS_PERIOD");
  IElementType CSS_GT = new CssElementTypeImpl("CSS_GT");
  IElementType CSS_GT_GT_GT = new CssElementTypeImpl("CSS_GT_GT_GT");
  IElementType CSS_SLASHED_COMBINATOR = new CssElementTypeImpl("CSS_SLASHED_COMBINATOR");
  IElementType CSS_CAT = new CssElementTypeImpl("CSS_CAT");
  IElementType CSS_HAT = new CssElementTypeImpl("CSS_HAT");
  IElementType CSS_PLUS = new CssElementTypeImpl("CSS_PLUS");
  IElementType CSS_ASTERISK = new CssElementTypeImpl("CSS_ASTERISK");
  IElementType CSS_HASH = new CssElementTypeImpl("CSS_HASH");
  /**
   * Comments get their own implementation class, CssCommentElementTypeImpl, unlike the surrounding
   * tokens, which all use CssElementTypeImpl.
   */
  IElementType CSS_COMMENT = new CssCommentElementTypeImpl("CSS_COMMENT");
  IElementType CSS_HACK = new CssElementTypeImpl("CSS_HACK");
  IElementType CSS_MINUS = new CssElementTypeImpl("CSS_MINUS");
  IElementType CSS_STRING_TOKEN = new CssElementTypeImpl("CSS_STRING_TOKEN");
  IElementType CSS_LBRACKET = new CssElementTypeImpl("CSS_LBRACKET");
  IElementType CSS_RBRACKET = new CssElementTypeImpl("CSS_RBRACKET");
  IElementType CSS_TILDA = new CssElementTypeImpl("CSS_TILDA");
  IElementType CSS_EQ = new CssElementTypeImpl("CSS_EQ");
  IElementType CSS_JQUERY_NOT_EQUALS = new CssElementTypeImpl("CSS_JQUERY_NOT_EQUALS");
  IElementType CSS_IMPORTANT = new CssElementTypeImpl("CSS_IMPORTANT");
  IElementType CSS_URI_START = new CssElementTypeImpl("CSS_URI_START");
  IElementType CSS_URL = new CssElementTypeImpl("CSS_URL");
  IElementType CSS_MEDIA_SYM = new CssElementTypeImpl("CSS_MEDIA_SYM");
  IElementType CSS_PAGE_SYM = new CssElementTypeImpl("CSS_PAGE_SYM");
  IElementType CSS_APPLY_SYM = new CssElementTypeImpl("CSS_APPLY_SYM");
  /**
   * Reuses the platform whitespace type instead of defining a CSS one, so platform code that
   * checks for TokenType.WHITE_SPACE treats CSS whitespace the same way. WHITESPACES below holds
   * exactly this type.
   */
  IElementType CSS_WHITE_SPACE = TokenType.WHITE_SPACE;
  IElementType CSS_CDO = new CssElementTypeImpl("CSS_CDO");
  IElementType CSS_CDC = new CssElementTypeImpl("CSS_CDC");
  IElementType CSS_IMPORT_SYM = new CssElementTypeImpl("CSS_IMPORT_SYM");
  IElementType CSS_SUPPORTS_SYM = new CssElementTypeImpl("CSS_SUPPORT_SYM");
  IElementType CSS_VIEWPORT_SYM = new CssElementTypeImpl("CSS_VIEWPORT_SYM");
  IElementType CSS_DOCUMENT_SYM = new CssElementTypeImpl("CSS_DOCUMENT_SYM");
  IElementType CSS_REGION_SYM = new CssElementTypeImpl("CSS_REGION_SYM");
  IElementType CSS_INCLUDES = new CssElementTypeImpl("CSS_INCLUDES");
  IElementType CSS_BEGINS_WITH = new CssElementTypeImpl("CSS_BEGINS_WITH");
  IElementType CSS_ENDS_WITH = new CssElementTypeImpl("CSS_ENDS_WITH");
  IElementType CSS_CONTAINS = new CssElementTypeImpl("CSS_CONTAINS");
  IElementType CSS_DASHMATCH = new CssElementTypeImpl("CSS_DASHMATCH");
  IElementType CSS_PIPE = new CssElementTypeImpl("CSS_PIPE");
  IElementType CSS_SLASH = new CssElementTypeImpl("CSS_SLASH");
  IElementType CSS_LPAREN = new CssElementTypeImpl("CSS_LPAREN");
  IElementType CSS_RPAREN = new CssElementTypeImpl("CSS_RPAREN");
  IElementType CSS_FUNCTION_TOKEN = new CssElementTypeImpl("CSS_FUNCTION_TOKEN");
  IElementType CSS_CHARSET_SYM = new CssElementTypeImpl("CSS_CHARSET_SYM");
  IElementType CSS_PAGE_MARGIN_SYM = new CssElementTypeImpl("CSS_PAGE_MARGIN_SYM");
  IElementType CSS_FONTFACE_SYM = new CssElementTypeImpl("CSS_FONTFACE_SYM");
  IElementType CSS_NAMESPACE_SYM = new CssElementTypeImpl("CSS_NAMESPACE_SYM");
  IElementType CSS_SCOPE_SYM = new CssElementTypeImpl("CSS_SCOPE_SYM");
  IElementType CSS_COUNTER_STYLE_SYM = new CssElementTypeImpl("CSS_COUNTER_STYLE_SYM");
  IElementType CSS_ATKEYWORD = new CssElementTypeImpl("CSS_ATKEYWORD");
  IElementType CSS_SUPPORTS = new CssElementTypeImpl("CSS_SUPPORTS");
  IElementType CSS_SUPPORTS_CONDITION = new CssElementTypeImpl("CSS_SUPPORTS_CONDITION");
  IElementType CSS_SUPPORTS_CONDITION_UNKNOWN_LIST = new CssElementTypeImpl("CSS_SUPPORTS_CONDITION_UNKNOWN_LIST");
  IElementType CSS_SUPPORTS_CONDITION_AND_LIST = new CssElementTypeImpl("CSS_SUPPORTS_CONDITION_AND_LIST");
  IElementType CSS_SUPPORTS_CONDITION_OR_LIST = new CssElementTypeImpl("CSS_SUPPORTS_CONDITION_OR_LIST");

  IElementType CSS_BINARY_OPERATION = new CssElementTypeImpl("CSS_BINARY_OPERATION");
  IElementType CSS_UNARY_OPERATION = new CssElementTypeImpl("CSS_UNARY_OPERATION");
  IElementType CSS_SELECTOR_SUFFIX_LIST = new CssElementTypeImpl("CSS_SELECTOR_SUFFIX_LIST");
  IElementType CSS_MEDIA_FEATURE = new CssElementTypeImpl("CSS_MEDIA_FEATURE");
  IElementType CSS_TERM = new CssElementTypeImpl("CSS_TERM");
  IElementType CSS_NUMBER_TERM = new CssElementTypeImpl("CSS_NUMBER_TERM");
  IElementType CSS_TERM_LIST = new CssElementTypeImpl("CSS_TERM_LIST");
  IElementType CSS_URI = new CssElementTypeImpl("CSS_URI");
  IElementType CSS_VIEWPORT = new CssElementTypeImpl("CSS_VIEWPORT");
  IElementType CSS_MEDIUM_LIST = new CssElementTypeImpl("CSS_MEDIUM_LIST");
  IElementType CSS_MEDIA_QUERY = new CssElementTypeImpl("CSS_MEDIA_QUERY");
  IElementType CSS_MEDIA_EXPRESSION_LIST = new CssElementTypeImpl("CSS_MEDIA_EXPRESSION_LIST");
  IElementType CSS_MEDIA_EXPRESSION = new CssElementTypeImpl("CSS_MEDIA_EXPRESSION");
  IElementType CSS_PAGE = new CssElementTypeImpl("CSS_PAGE");
  IElementType CSS_APPLY = new CssElementTypeImpl("CSS_APPLY");
  IElementType CSS_SCOPE_RULE = new CssElementTypeImpl("CSS_SCOPE");
  IElementType CSS_COUNTER_STYLE_RULE = new CssElementTypeImpl("CSS_COUNTER_STYLE_RULE");
  IElementType CSS_PAGE_MARGIN_RULE = new CssElementTypeImpl("CSS_PAGE_MARGIN_RULE");
  IElementType CSS_IMPORT_LIST = new CssElementTypeImpl("CSS_IMPORT_LIST");
  IElementType CSS_STRING = new CssElementTypeImpl("CSS_STRING");
  IElementType CSS_FUNCTION = new CssElementTypeImpl("CSS_FUNCTION");
  IElementType CSS_EXPRESSION = new CssElementTypeImpl("CSS_EXPRESSION");
  IElementType CSS_EXPRESSION_PARAMETER = new CssElementTypeImpl("CSS_EXPRESSION_PARAMETER");
  IElementType CSS_CHARSET = new CssElementTypeImpl("CSS_CHARSET");
  IElementType CSS_FONTFACE = new CssElementTypeImpl("CSS_FONTFACE");
  IElementType CSS_REGION_RULE = new CssElementTypeImpl("CSS_REGION_RULE");
  IElementType CSS_DOCUMENT_RULE = new CssElementTypeImpl("CSS_DOCUMENT_RULE");
  IElementType CSS_BAD_AT_RULE = new CssElementTypeImpl("CSS_BAD_AT_RULE");
  IElementType CSS_ATTRIBUTE_RSIDE = new CssElementTypeImpl("CSS_ATTRIBUTE_RSIDE");
  /**
   * Likewise reuses the platform bad-character type rather than adding a CSS-specific one.
   */
  IElementType CSS_BAD_CHARACTER = TokenType.BAD_CHARACTER;
  IElementType CSS_NAMESPACE_LIST = new CssElementTypeImpl("CSS_NAMESPACE_LIST");
  IElementType CSS_KEYFRAMES_RULE = new CssElementTypeImpl("CSS_KEYFRAMES_RULE");
  IElementType CSS_KEYFRAMES_SYM = new CssElementTypeImpl("CSS_KEYFRAMES_SYM");
  IElementType CSS_KEYFRAMES_SELECTOR = new CssElementTypeImpl("CSS_KEYFRAMES_SELECTOR");
  IElementType CSS_NAMESPACE = new CssElementTypeImpl("CSS_NAMESPACE");

  IElementType CSS_VALUE_RULE = new CssElementTypeImpl("CSS_VALUE_RULE");
  IElementType CSS_VALUE_SYM = new CssElementTypeImpl("CSS_VALUE_SYM");
  IElementType CSS_VALUE_IMPORT = new CssElementTypeImpl("CSS_VALUE_IMPORT");
  IElementType CSS_VALUE_IMPORTED_ALIAS_LIST = new CssElementTypeImpl("CSS_VALUE_IMPORTED_ALIAS_LIST");
  IElementType CSS_VALUE_IMPORTED_ALIAS = new CssElementTypeImpl("CSS_VALUE_IMPORTED_ALIAS");
  IElementType CSS_VALUE_DECLARATION = new CssElementTypeImpl("CSS_VALUE_DECLARATION");
  IElementType CSS_VALUE_VALUE = new CssElementTypeImpl("CSS_VALUE_VALUE");

  // Leaf elements
  IElementType CSS_COLOR = new CssElementTypeImpl("CSS_COLOR");

  IElementType CSS_PSEUDO = new CssElementTypeImpl("CSS_PSEUDO");
  IElementType CSS_CLASS_NAME = new CssElementTypeImpl("CSS_CLASS_NAME");
  IElementType CSS_ATTRIBUTE_NAME = new CssElementTypeImpl("CSS_ATTRIBUTE_NAME");
  IElementType CSS_PROPERTY_NAME = new CssElementTypeImpl("CSS_PROPERTY_NAME");
  IElementType CSS_PROPERTY_VALUE = new CssElementTypeImpl("CSS_PROPERTY_VALUE");

  IElementType CSS_TAG_NAME = new CssElementTypeImpl("CSS_TAG_NAME");
  IElementType CSS_KEYWORD = new CssElementTypeImpl("CSS_KEYWORD");
  IElementType CSS_LINE_NAMES = new CssElementTypeImpl("CSS_LINE_NAMES");

  /**
   * Holds brackets of all three kinds plus the comma. Colon and semicolon are deliberately not in
   * this set.
   */
  TokenSet PUNCTUATION = TokenSet.create(
    CSS_LBRACE, CSS_RBRACE, CSS_LBRACKET, CSS_RBRACKET, CSS_LPAREN, CSS_RPAREN, CSS_COMMA);

  /**
   * Holds the dedicated at-rule symbols and the generic CSS_ATKEYWORD together, so a test against
   * this set matches any of them.
   */
  TokenSet KEYWORDS = TokenSet.create(
    CSS_IMPORT_SYM, CSS_DOCUMENT_SYM, CSS_REGION_SYM, CSS_PAGE_SYM, CSS_PAGE_MARGIN_SYM,
    CSS_CHARSET_SYM, CSS_MEDIA_SYM, CSS_FONTFACE_SYM, CSS_NAMESPACE_SYM,
    CSS_SUPPORTS_SYM, CSS_SCOPE_SYM,
    CSS_ATKEYWORD, CSS_VIEWPORT_SYM, CSS_COUNTER_STYLE_SYM, CSS_APPLY_SYM,
    CSS_VALUE_SYM
  );

  /**
   * Arithmetic, combinator and attribute-match tokens share this one set. ATTRIBUTE_OPERATORS
   * below is a strict subset of it.
   */
  TokenSet OPERATORS = TokenSet.create(
    CSS_PLUS, CSS_MINUS, CSS_SLASH, CSS_ASTERISK, CSS_EQ, CSS_JQUERY_NOT_EQUALS,
    CSS_TILDA, CSS_HAT, CSS_CAT, CSS_PERCENT, CSS_GT, CSS_GT_GT_GT,
    CSS_SLASHED_COMBINATOR, CSS_INCLUDES, CSS_DASHMATCH, CSS_BEGINS_WITH, CSS_ENDS_WITH, CSS_CONTAINS,
    CSS_JQUERY_NOT_EQUALS
  );

  /**
   * The six match operators grouped for attribute selectors. CSS_JQUERY_NOT_EQUALS is left out,
   * although OPERATORS includes it.
   */
  TokenSet ATTRIBUTE_OPERATORS = TokenSet.create(
    CSS_EQ, CSS_INCLUDES, CSS_DASHMATCH, CSS_BEGINS_WITH, CSS_CONTAINS, CSS_ENDS_WITH
  );

  /**
   * A name can arrive either as CSS_IDENT or as CSS_FUNCTION_TOKEN. Code looking for a name token
   * should therefore test this set rather than CSS_IDENT alone.
   */
  TokenSet NAME_TOKEN_TYPES = TokenSet.create(CSS_IDENT, CSS_FUNCTION_TOKEN);

  /**
   * An anonymous subclass, so a lazily parsed stylesheet is parsed with the language of the
   * stylesheet it sits in rather than always as plain CSS.
   */
  CssStylesheetLazyElementType CSS_LAZY_STYLESHEET = new CssStylesheetLazyElementType("CSS_LAZY_STYLESHEET", CSSLanguage.INSTANCE) {
    @Override
    protected Language getLanguageForParser(PsiElement psi) {
      // The stylesheet language lookup may return null. ObjectUtils.notNull then substitutes
      // CSSLanguage.INSTANCE, so a parser language is always returned.
      return ObjectUtils.notNull(CssPsiUtil.getStylesheetLanguage(psi), CSSLanguage.INSTANCE);
    }
  };
  /**
   * Both block types share one class and differ only in their name. Reparsing, XML handling and
   * language lookup therefore behave identically for declaration blocks and page blocks.
   */
  ILazyParseableElementType CSS_DECLARATION_BLOCK = new CssDeclarationBlockElementType("CSS_DECLARATION_BLOCK");
  ILazyParseableElementType CSS_PAGE_BLOCK = new CssDeclarationBlockElementType("CSS_PAGE_BLOCK");

  /**
   * The file-level root type. It is bound to the registered CSSLanguage instance, found by class
   * rather than through CSSLanguage.INSTANCE.
   */
  IFileElementType CSS_FILE = new CssFileElementType(Language.findInstance(CSSLanguage.class));

  /**
   * Real comments and CSS_HACK tokens are grouped together, so any code using this set treats
   * hacks exactly like comments.
   */
  TokenSet COMMENTS = TokenSet.create(CSS_COMMENT, CSS_HACK);
  TokenSet WHITESPACES = TokenSet.create(CSS_WHITE_SPACE);


  /**
   * A lazily parsed type for brace-delimited blocks. Through the
   * IErrorCounterReparseableElementType base, getErrorsCount judges whether edited text can be
   * reparsed as this block on its own.
   */
  class CssDeclarationBlockElementType extends IErrorCounterReparseableElementType {
    /**
     * Defaults the language to plain CSS. The two-argument constructor lets a caller bind another
     * language.
     */
    public CssDeclarationBlockElementType(String debugName) {
      this(debugName, CSSLanguage.INSTANCE);
    }

    public CssDeclarationBlockElementType(String debugName, Language language) {
      super(debugName, language);
    }

    /**
     * Block text that is the value of an XML attribute on a namespace-prefixed tag is not parsed
     * as CSS. Instead it becomes a single XML attribute-value token holding the same characters.
     * Every other block goes through the normal lazy parse in the superclass.
     */
    @Override
    public ASTNode parseContents(@NotNull ASTNode chameleon) {
      ASTNode treeParent = chameleon.getTreeParent();
      if (treeParent instanceof XmlAttributeValue) {
        // The chameleon's parent may sit several levels below the tag, so the nearest enclosing
        // XmlTag is searched for. If there is none, the text is parsed normally.
        final XmlTag tag = PsiTreeUtil.getParentOfType(treeParent.getPsi(), XmlTag.class);
        if (tag != null) {
          final String nsPrefix = tag.getNamespacePrefix();
          // An unprefixed tag falls through to CSS parsing. For a tag written ns:tag the prefix is
          // "ns", which is non-empty, so the block stays raw text.
          if (!nsPrefix.isEmpty()) {
            CharSequence chars = chameleon.getChars();
            // The replacement leaf takes the tree's char table and the attribute's PsiManager, so
            // it fits the tree the chameleon belonged to.
            CharTable chartable = SharedImplUtil.findCharTableByTree(chameleon);
            final PsiManager manager = chameleon.getTreeParent().getPsi().getManager();
            return Factory.createSingleLeafElement(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, chars, chartable, manager);
          }
        }
      }
      return super.parseContents(chameleon);
    }

    @Override
    protected Language getLanguageForParser(PsiElement psi) {
      // Same fallback as the lazy stylesheet: a null from the lookup means plain CSS.
      return ObjectUtils.notNull(CssPsiUtil.getStylesheetLanguage(psi), CSSLanguage.INSTANCE);
    }

    @Override
    public ASTNode createNode(CharSequence text) {
      // Wraps the raw text in a CssBlockImpl node, which parseContents later expands into a tree.
      return new CssBlockImpl(text, this);
    }

    /**
     * Lexes the candidate text with the file language's lexer and tracks brace depth. It returns
     * Integer.MIN_VALUE in two cases: the text does not begin with '{', or a token follows the
     * brace that closes the block. If a nested '{' appears without nesting support, it returns the
     * current depth. Otherwise it returns the depth left at the end, which is 0 for a complete
     * block. Example: in "{a:b}" the first '{' sets depth 1 and '}' brings it to 0; the lexer then
     * runs out, so 0 is returned.
     */
    public int getErrorsCount(CharSequence seq, Language fileLanguage, Project project) {
      PsiParser parser;
      // The parser is created only to ask whether it supports nested blocks. No parsing happens in
      // this method.
      ParserDefinition parserDefinition = LanguageParserDefinitions.INSTANCE.forLanguage(fileLanguage);
      Lexer lexer = parserDefinition.createLexer(project);
      parser = parserDefinition.createParser(project);
      // Nesting counts as supported only for a CssParser2 that reports it. With any other parser,
      // the first inner '{' ends the scan.
      boolean supportsNestedBlocks = parser instanceof CssParser2 && ((CssParser2)parser).supportsNestedBlocks();
      // Starting the lexer positions it on the first token. Leading whitespace therefore makes the
      // brace check below fail and yields Integer.MIN_VALUE.
      lexer.start(seq);
      if (lexer.getTokenType() != CssElementTypes.CSS_LBRACE) return Integer.MIN_VALUE;
      lexer.advance();
      // Depth starts at 1 for the opening brace just consumed.
      int balance = 1;
      while (true) {
        // Lets cancellation of the current operation interrupt the scan of a long text.
        ProgressManager.checkCanceled();
        IElementType type = lexer.getTokenType();
        // Running out of tokens ends the scan. Because the depth check comes after this one, a
        // closing brace that is the very last token still yields 0.
        if (type == null) break;
        // Reaching depth 0 with tokens still left means the block closed early. For example,
        // "{a:b} x" reaches the space at depth 0 and returns Integer.MIN_VALUE. This check also
        // keeps the depth from going below 0.
        if (balance == 0) return Integer.MIN_VALUE;
        if (type == CssElementTypes.CSS_LBRACE) {
          // Without nesting support, an inner '{' returns the current depth at once. That depth is
          // at least 1 here, because the check above has already ruled out 0.
          if (!supportsNestedBlocks) return balance;
          ++balance;
        }
        else if (type == CssElementTypes.CSS_RBRACE) {
          // The depth is at least 1 before this step, thanks to the zero check above, so it can
          // drop no lower than 0.
          --balance;
        }

        lexer.advance();
      }
      // Non-zero when braces remain open. For example, "{a:b" ends at 1, and "{ {" with nesting
      // support ends at 2.
      return balance;
    }
  }
}
