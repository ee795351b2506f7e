/*
 * Builds a CSS syntax tree over an IntelliJ PsiBuilder by recursive descent, and the root element
 * type passed to parse decides how much is parsed at once. A file root is not parsed at all: every
 * token is folded into one lazy stylesheet node. When that lazy node is expanded, charset,
 * imports, namespaces and rule sets are parsed, but each declaration block is handed to
 * CssBlockSkipper. Only the root of a block-level reparse is parsed in place. The parseInlineCss
 * flag carries this choice: parseDeclarationBlock clears it on entry and sets it again on exit, so
 * any block nested inside is deferred again. Parsing methods share myBuilder and a few mode flags,
 * and each opened marker has to be done, dropped or rolled back before the marker that encloses
 * it.
 */
package com.intellij.psi.css.impl.parsing;

import com.google.common.collect.Iterables;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesAndCommentsBinder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.psi.TokenType;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.descriptor.CssPseudoClassDescriptor;
import com.intellij.psi.css.descriptor.CssPseudoSelectorDescriptor;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.stubs.CssStylesheetStubElementType;
import com.intellij.psi.css.impl.util.CssStylesheetLazyElementType;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.impl.util.table.CssPropertyUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.ILazyParseableElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssParser2 implements CssParser {
  /**
   * Combinator tokens that may stand between simple selectors; isRulesetStart also accepts them,
   * so a rule may begin with a combinator.
   */
  public static final TokenSet SELECTORS_HIERARCHY_TOKENS =
    TokenSet.create(CssElementTypes.CSS_GT, CssElementTypes.CSS_GT_GT_GT, CssElementTypes.CSS_SLASHED_COMBINATOR, CssElementTypes.CSS_HAT,
                    CssElementTypes.CSS_CAT, CssElementTypes.CSS_PLUS, CssElementTypes.CSS_TILDA);

  /**
   * Short aliases for token types that are compared often; each one is the same instance as the
   * CssElementTypes constant.
   */
  private static final IElementType IDENT = CssElementTypes.CSS_IDENT;
  private static final IElementType COMMA = CssElementTypes.CSS_COMMA;
  private static final IElementType PERIOD = CssElementTypes.CSS_PERIOD;
  private static final IElementType HASH = CssElementTypes.CSS_HASH;
  private static final IElementType COLON = CssElementTypes.CSS_COLON;
  private static final IElementType NUMBER = CssElementTypes.CSS_NUMBER;
  private static final IElementType MINUS = CssElementTypes.CSS_MINUS;
  private static final IElementType STRING_TOKEN = CssElementTypes.CSS_STRING_TOKEN;
  private static final IElementType URI_START = CssElementTypes.CSS_URI_START;
  private static final IElementType LBRACE = CssElementTypes.CSS_LBRACE;
  private static final IElementType RBRACE = CssElementTypes.CSS_RBRACE;
  private static final IElementType LBRACKET = CssElementTypes.CSS_LBRACKET;
  private static final IElementType RBRACKET = CssElementTypes.CSS_RBRACKET;
  private static final IElementType SEMICOLON = CssElementTypes.CSS_SEMICOLON;
  private static final IElementType IMPORT_SYM = CssElementTypes.CSS_IMPORT_SYM;
  private static final IElementType IMPORTANT = CssElementTypes.CSS_IMPORTANT;
  private static final IElementType FUNCTION_TOKEN = CssElementTypes.CSS_FUNCTION_TOKEN;
  private static final IElementType RPAREN = CssElementTypes.CSS_RPAREN;
  private static final IElementType PLUS = CssElementTypes.CSS_PLUS;
  private static final IElementType ASTERISK = CssElementTypes.CSS_ASTERISK;
  /**
   * Localized text for "an identifier", used as the argument of the "expected" message in many
   * error elements.
   */
  private static final String IDENTIFIER = CssBundle.message("an.identifier");

  /**
   * Math parser bound to this parser, so it reads from the same builder; parseCalcFunction reaches
   * it through getMathParser.
   */
  @NotNull private final CssMathParser MATH_PARSER = new CssMathParser(this);

  /**
   * When true, the next parseDeclarationBlock call parses its contents in place; when false it
   * delegates to CssBlockSkipper. parse sets it for non-stylesheet roots, and parseRulesetListItem
   * only tries a bare block when it is false.
   */
  private boolean parseInlineCss;
  /**
   * Static, so it is shared by every parser instance; when false, createErrorElement and
   * createRootErrorElement add no error nodes.
   */
  private static boolean doSyntaxErrorReporting = true;

  /**
   * Set by parse(root, builder); every lookup and marker in this class goes through it, so it must
   * be assigned before any parse method runs.
   */
  protected PsiBuilder myBuilder;
  /**
   * True only while parseKeyframes runs; it lets parseKeyframesSelector accept any identifier, not
   * just from and to.
   */
  private boolean inKeyframesRuleset = false;
  /**
   * Cleared after a page margin rule or an unknown at-rule inside a page block, so
   * parseDeclarationBlock does not demand a ';' after it; every other declaration sets it back to
   * true.
   */
  private boolean mySemicolonRequired = true;
  protected boolean myIsMediaFeature = false;

  /**
   * Exposes the binder that attaches leading comments to an element, so other parsing code can
   * apply the same rule.
   */
  public WhitespacesAndCommentsBinder getCommentsBeforeBinder() {
    return commentsBefore;
  }

  /**
   * Built during field initialization from getCommentTokenTypes, so the comment set is fixed when
   * the parser is constructed.
   */
  private final WhitespacesAndCommentsBinder commentsBefore = WhitespacesBinders.leadingCommentsBinder(getCommentTokenTypes());

  /**
   * Returns 0 when the edge list is exactly one whitespace token, and otherwise the list size. An
   * empty list gives 0 either way, and two whitespace tokens or any comment give the full size. It
   * serves as the left binder of a stylesheet that held only whitespace and comments, and as the
   * right binder of a term list without a first term.
   */
  private final static WhitespacesAndCommentsBinder emptyBeforeWithMoreThanOneWhiteSpaceR = new WhitespacesAndCommentsBinder() {
    @Override
    public int getEdgePosition(final List<IElementType> tokens, final boolean atStreamEdge, final TokenTextGetter getter) {
      if (tokens.size() == 1 && tokens.get(0) == CssElementTypes.CSS_WHITE_SPACE) return 0;
      else return tokens.size();
    }
  };

  @Nullable
  public final IElementType getTokenType() {
    return myBuilder.getTokenType();
  }

  @Nullable
  public final IElementType rawLookup(int steps) {
    return myBuilder.rawLookup(steps);
  }

  @Nullable
  public final IElementType lookAhead(int steps) {
    return myBuilder.lookAhead(steps);
  }

  @Nullable
  public final String getTokenText() {
    return myBuilder.getTokenText();
  }

  /**
   * addToken and addSingleToken both advance one token here; both are non-final, so a subclass can
   * give them different behavior.
   */
  public void addToken() {
    myBuilder.advanceLexer();
  }

  public void addSingleToken() {
    myBuilder.advanceLexer();
  }

  /**
   * Overridable so a subclass can produce its own stylesheet stub type from the lazy-stylesheet
   * branch of parse.
   */
  protected CssStylesheetStubElementType getStylesheetElementType() {
    return CssElementTypes.CSS_STYLESHEET;
  }

  protected CssStylesheetLazyElementType getStylesheetLazyElementType() {
    return CssElementTypes.CSS_LAZY_STYLESHEET;
  }

  @NotNull
  public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    myBuilder = builder;
    return parse(root);
  }

  public ASTNode parse(IElementType root) {
    PsiBuilder.Marker rootMarker = myBuilder.mark();
    // The builder skips whitespace and comments, so a null token here means the input holds
    // nothing else; this picks the stylesheet's left binder.
    boolean hasCommentsAndWhitespacesOnly = myBuilder.getTokenType() == null;

    // The file root is not parsed: all tokens are consumed and collapsed into one lazy stylesheet
    // node, which is parsed later through the CssStylesheetLazyElementType branch.
    if (root instanceof IFileElementType) {
      PsiBuilder.Marker styleSheet = myBuilder.mark();
      while (myBuilder.getTokenType() != null) {
        myBuilder.advanceLexer();
      }

      styleSheet.collapse(getStylesheetLazyElementType());
      WhitespacesAndCommentsBinder leftBinder = getStylesheetLeftBinder(hasCommentsAndWhitespacesOnly);
      styleSheet.setCustomEdgeTokenBinders(leftBinder, WhitespacesBinders.GREEDY_RIGHT_BINDER);
    }
    else if (root instanceof CssStylesheetLazyElementType) {
      final PsiBuilder.Marker stylesheet = createCompositeElement();
      // Order follows the stylesheet grammar: charset, imports, namespaces, then rule sets. Each
      // step consumes nothing when its leading token is absent, and parseRulesetList takes
      // whatever remains, through to end of input.
      parseCharset();
      skipSgmlCommentDelimiters(true);
      parseImportList();
      parseNamespaceList();
      parseRulesetList(false);
      skipSgmlCommentDelimiters(true);

      stylesheet.done(getStylesheetElementType());
      WhitespacesAndCommentsBinder leftBinder = getStylesheetLeftBinder(hasCommentsAndWhitespacesOnly);

      stylesheet.setCustomEdgeTokenBinders(leftBinder, WhitespacesBinders.GREEDY_RIGHT_BINDER);
    }
    else if (root == CssElementTypes.CSS_PAGE_BLOCK) {
      // Setting the flag makes parseDeclarationBlock parse this page block in place, not hand it
      // to CssBlockSkipper.
      parseInlineCss = true;
      parseDeclarationBlock(CssElementTypes.CSS_PAGE_BLOCK);
    }
    else {
      // Any other root is parsed as one bare declaration block, with or without braces.
      parseInlineCss = true;
      parseDeclarationBlock();
    }
    rootMarker.done(root);
    // The root node takes leading comments and greedily takes trailing whitespace and comments.
    rootMarker.setCustomEdgeTokenBinders(commentsBefore, WhitespacesBinders.GREEDY_RIGHT_BINDER);
    return myBuilder.getTreeBuilt();
  }

  /**
   * Input with only whitespace and comments gets the single-whitespace binder; anything else binds
   * leading whitespace greedily into the stylesheet.
   */
  public WhitespacesAndCommentsBinder getStylesheetLeftBinder(final boolean hasCommentsAndWhitespacesOnly) {
    return
      hasCommentsAndWhitespacesOnly ? emptyBeforeWithMoreThanOneWhiteSpaceR : WhitespacesBinders.GREEDY_LEFT_BINDER;
  }

  /**
   * Advances one token only; whitespace is skipped by the builder itself on the next lookup.
   */
  public void addTokenAndSkipWhitespace() {
    addToken();
  }

  protected TokenSet getCommentTokenTypes() {
    return CssElementTypes.COMMENTS;
  }

  /**
   * Returns a fresh marker at the current token; the caller owns it and must close it with done,
   * drop, collapse or rollbackTo.
   */
  @NotNull
  public final PsiBuilder.Marker createCompositeElement() {
    return myBuilder.mark();
  }

  protected boolean isSimpleSelectorStart() {
    IElementType tokenType = getTokenType();
    return isIdent(tokenType) || tokenType == CssElementTypes.CSS_ASTERISK;
  }

  public boolean isIdent(IElementType type) {
    return type == IDENT;
  }

  @Override
  public final boolean isIdent() {
    return isIdent(getTokenType());
  }

  /**
   * True for an identifier, or a function token, whose text is "or" in any case; a function token
   * is the name just before a separate '(' token, as parseCalcFunction shows.
   */
  protected boolean isOrToken() {
    return (isIdent() || getTokenType() == CssElementTypes.CSS_FUNCTION_TOKEN) && "or".equalsIgnoreCase(getTokenText());
  }

  protected boolean isAndToken() {
    return (isIdent() || getTokenType() == CssElementTypes.CSS_FUNCTION_TOKEN) && "and".equalsIgnoreCase(getTokenText());
  }

  protected boolean isNotToken() {
    return (isIdent() || getTokenType() == CssElementTypes.CSS_FUNCTION_TOKEN) && "not".equalsIgnoreCase(getTokenText());
  }

  /**
   * Tokens that can open a selector: type or universal selector, class, id, pseudo, attribute,
   * namespace bar or combinator.
   */
  protected boolean isRulesetStart() {
    IElementType type = getTokenType();
    return
      isSimpleSelectorStart() ||
      type == PERIOD ||
      type == HASH ||
      type == COLON ||
      type == LBRACKET ||
      type == CssElementTypes.CSS_PIPE ||
      SELECTORS_HIERARCHY_TOKENS.contains(type);
  }

  public boolean isDone() {
    IElementType tokenType = getTokenType();
    return tokenType == null;
  }

  /**
   * Adds a zero-width error at the current position and consumes nothing; it does nothing while
   * error reporting is off.
   */
  protected void createErrorElement(@NotNull String message) {
    if (!doSyntaxErrorReporting) {
      return;
    }
    myBuilder.mark().error(message);
  }

  /**
   * Returns null while error reporting is off, so callers must check for null before they consume
   * tokens into the marker and call error on it.
   */
  @Nullable
  protected PsiBuilder.Marker createRootErrorElement() {
    if (!doSyntaxErrorReporting) {
      return null;
    }
    return myBuilder.mark();
  }

  /**
   * Consumes the token only when it matches; otherwise it adds a zero-width "expected" error and
   * leaves the token for the caller. The result tells whether it consumed.
   */
  protected boolean addTokenOrError(IElementType expectedTokenType, String message) {
    if (getTokenType() == expectedTokenType) {
      addSingleToken();
      return true;
    }
    createErrorElement(CssBundle.message("expected", message));
    return false;
  }

  /**
   * Reports a missing token but never consumes, not even on a match.
   */
  protected void expect(IElementType expectedTokenType, String message) {
    if (getTokenType() != expectedTokenType) {
      createErrorElement(CssBundle.message("expected", message));
    }
  }

  protected void addSemicolonOrError() {
    addTokenOrError(SEMICOLON, "';'");
  }

  public boolean addIdentOrError() {
    return addTokenOrError(IDENT, IDENTIFIER);
  }

  protected void addRParenOrError() {
    addTokenOrError(RPAREN, "')'");
  }

  /**
   * Consumes HTML comment delimiters. With true, it consumes a run of CDO and CDC tokens, but
   * stops without consuming a CDC that follows a CDO seen in the same call. With false, a CDO
   * starts skipping: every later token is consumed up to and including the next CDC. For example,
   * CDO a b CDC with false consumes all four tokens.
   */
  protected void skipSgmlCommentDelimiters(boolean parseInnerStylesheet) {
    boolean seenCDO = false;

    while (!isDone()) {
      final IElementType tokenType = getTokenType();

      if (tokenType == CssElementTypes.CSS_CDO || tokenType == CssElementTypes.CSS_CDC || (!parseInnerStylesheet && seenCDO)) {
        if (tokenType == CssElementTypes.CSS_CDO) {
          seenCDO = true;
        }
        else if (tokenType == CssElementTypes.CSS_CDC && seenCDO) {
          if (!parseInnerStylesheet) {
            addToken();
          }
          break;
        }

        addToken();
      }
      else {
        break;
      }
    }
  }

  protected void parseRulesetList(boolean stopOnRBrace) {
    PsiBuilder.Marker rulesetList = createCompositeElement();

    boolean endedWithCdc = false;
    // Each item either parses something or consumes a token, except at a CDC. The
    // skipSgmlCommentDelimiters call that follows consumes that CDC, so the loop always makes
    // progress.
    while (!isDone() && parseRulesetListItem(stopOnRBrace)) {
      // A CDC that is the very last token ends the loop and is added after the list closes, so the
      // trailing delimiter stays outside CSS_RULESET_LIST.
      if (myBuilder.getTokenType() == CssElementTypes.CSS_CDC && myBuilder.lookAhead(1) == null) {
        endedWithCdc = true;
        break;
      }
      skipSgmlCommentDelimiters(true);
    }

    rulesetList.done(CssElementTypes.CSS_RULESET_LIST);
    rulesetList.setCustomEdgeTokenBinders(commentsBefore, WhitespacesBinders.GREEDY_RIGHT_BINDER);

    if (endedWithCdc) {
      addToken();
    }
  }

  /**
   * Tries a charset, then a stylesheet item, and outside inline mode a bare declaration block.
   * When all fail, it returns false at end of input, or at '}' when stopOnRBrace is set; otherwise
   * it recovers by consuming one token and returns true.
   */
  protected boolean parseRulesetListItem(boolean stopOnRBrace) {
    if (!parseCharset() && !parseStylesheetItem() && (parseInlineCss || !parseDeclarationBlock())) {
      if (isDone() || stopOnRBrace && getTokenType() == RBRACE) {
        return false;
      }
      else if (getTokenType() != CssElementTypes.CSS_CDC) {
        // A stray '}' in stylesheet mode is wrapped in an error asking for '{'.
        if (!parseInlineCss && getTokenType() == RBRACE) {
          PsiBuilder.Marker errorElement = createRootErrorElement();
          addToken();
          if (errorElement != null) {
            errorElement.error(CssBundle.message("expected", "'" + "{" + "'"));
          }
        } else {
          if (!isExpectedTokenAfterDeclarationBlock()) {
            // Reported through the builder directly, not through createErrorElement, so this error
            // appears even while error reporting is off.
            myBuilder.error(CssBundle.message("unexpected.token"));
          }
          addToken();
        }
      }
    }
    return true;
  }

  protected boolean isExpectedTokenAfterDeclarationBlock() {
    return parseInlineCss;
  }

  private boolean parseCharset() {
    if (getTokenType() != CssElementTypes.CSS_CHARSET_SYM) return false;

    PsiBuilder.Marker charset = createCompositeElement();

    addTokenAndSkipWhitespace();
    parseCssString();
    addSemicolonOrError();

    charset.done(CssElementTypes.CSS_CHARSET);
    return true;
  }

  protected boolean parseValueAtRule() {
    if (getTokenType() != CssElementTypes.CSS_VALUE_SYM) return false;

    PsiBuilder.Marker valueAtRule = createCompositeElement();
    addToken();

    if (!parseValueImport()) {
      parseValueDeclaration();
    }
    addTokenOrError(SEMICOLON, "';'");

    valueAtRule.done(CssElementTypes.CSS_VALUE_RULE);
    return true;
  }

  private boolean parseValueImport() {
    if (getTokenType() == null) {
      return false;
    }

    final PsiBuilder.Marker markerToRollback = createCompositeElement();
    addToken();
    while (!isDone() && getTokenType() != CssElementTypes.CSS_SEMICOLON) {
      if (getTokenType() == IDENT && "from".equals(getTokenText())) {
        addToken();

        final IElementType next = getTokenType();
        if (next == STRING_TOKEN || next == IDENT) {
          markerToRollback.rollbackTo();
          doParseValueImport();
          return true;
        }
      }
      addToken();
    }

    markerToRollback.rollbackTo();
    return false;
  }

  /**
   * Parses an optional '(' with an alias list and ')', the word from, and then a string or
   * identifier path.
   */
  private void doParseValueImport() {
    PsiBuilder.Marker valueImport = createCompositeElement();

    final boolean paren = getTokenType() == CssElementTypes.CSS_LPAREN;
    if (paren) {
      addToken();
    }

    if (getTokenType() == IDENT) {
      // imported alias list
      parseValueImportedAliasList();
      if (paren) {
        addTokenOrError(CssElementTypes.CSS_RPAREN, "')'");
      }
    } else {
      createErrorElement(CssBundle.message("expected", IDENTIFIER));
    }

    if (getTokenType() == IDENT && "from".equals(getTokenText())) {
      addToken();
    }
    else {
      // Without from, it skips to the next from or ';'. If a from is found, parsing goes on with
      // the path; otherwise the import node is closed early.
      createErrorElement(CssBundle.message("expected", "'from'"));

      while (!isDone() && getTokenType() != CssElementTypes.CSS_SEMICOLON &&
             (getTokenType() != IDENT || !"from".equals(getTokenText()))) {
        addToken();
      }

      // try to recover
      if (getTokenType() == IDENT && "from".equals(getTokenText())) {
        addToken();
      } else {
        valueImport.done(CssElementTypes.CSS_VALUE_IMPORT);
        return;
      }
    }

    // string or file path
    if (getTokenType() == CssElementTypes.CSS_STRING_TOKEN) {
      parseCssString();
    } else if (getTokenType() == IDENT) {
      addToken();
    } else {
      createErrorElement(CssBundle.message("expected", "file path"));
    }

    valueImport.done(CssElementTypes.CSS_VALUE_IMPORT);
  }

  /**
   * Comma-separated aliases; a comma not followed by an identifier adds an error and ends the
   * list.
   */
  private void parseValueImportedAliasList() {
    PsiBuilder.Marker list = createCompositeElement();

    if (parseValueImportedAlias()) {
      while (true) {
        if (getTokenType() != CssElementTypes.CSS_COMMA) {
          break;
        }
        addToken();

        if (!parseValueImportedAlias()) {
          createErrorElement(CssBundle.message("expected", IDENTIFIER));
          break;
        }
      }
    }

    list.done(CssElementTypes.CSS_VALUE_IMPORTED_ALIAS_LIST);
  }

  /**
   * Either name or name as alias, with as matched exactly; a missing alias after as becomes an
   * "expected identifier" error.
   */
  private boolean parseValueImportedAlias() {
    if (getTokenType() != IDENT) return false;

    PsiBuilder.Marker element = createCompositeElement();
    addToken();

    if (getTokenType() == IDENT && "as".equals(getTokenText())) {
      addToken();
      addIdentOrError();
    }

    element.done(CssElementTypes.CSS_VALUE_IMPORTED_ALIAS);
    return true;
  }

  /**
   * Name, then an optional ':', then the value. A lone string directly before ';' becomes a
   * CSS_STRING node; any other value is kept as raw tokens up to ';'.
   */
  private void parseValueDeclaration() {
    PsiBuilder.Marker valueDecl = createCompositeElement();
    addIdentOrError();

    if (getTokenType() == COLON) {
      addToken();
    }

    PsiBuilder.Marker valueValue = createCompositeElement();

    if (getTokenType() == STRING_TOKEN && lookAhead(1) == SEMICOLON) {
      parseCssString();
    } else {
      while (!isDone() && getTokenType() != SEMICOLON) {
        addToken();
      }
    }

    valueValue.done(CssElementTypes.CSS_VALUE_VALUE);

    valueDecl.done(CssElementTypes.CSS_VALUE_DECLARATION);
  }

  /**
   * Handles an unknown at-keyword. Tokens are consumed up to ';', which completes the rule, or up
   * to '{'. At '{' it either parses nested rule sets or first tries a declaration block. If that
   * try fails, or the raw token before the current position is not '}', the whole rule is rolled
   * back and reparsed with nested rule sets. The retry passes true, so it recurses at most once.
   */
  protected boolean parseBadAtRule(boolean withNestedRulesets) {
    if (getTokenType() != CssElementTypes.CSS_ATKEYWORD) return false;

    PsiBuilder.Marker badAtRule = createCompositeElement();
    addToken();

    while (!isDone()) {
      if (getTokenType() == LBRACE) {
        break;
      }
      else {
        if (getTokenType() == SEMICOLON) {
          addTokenAndSkipWhitespace();
          badAtRule.done(CssElementTypes.CSS_BAD_AT_RULE);
          return true;
        }
        else {
          addTokenAndSkipWhitespace();
        }
      }
    }

    if (withNestedRulesets) {
      parseNestedRulesetList();
    }
    else if (!parseDeclarationBlock() || myBuilder.rawLookup(-1) != RBRACE) {
      badAtRule.rollbackTo();
      return parseBadAtRule(true);
    }

    badAtRule.done(CssElementTypes.CSS_BAD_AT_RULE);
    return true;
  }

  protected boolean parseSimpleAtRule(IElementType atRuleSym, IElementType resultElementType) {
    if (getTokenType() != atRuleSym) return false;

    PsiBuilder.Marker element = createCompositeElement();
    addTokenAndSkipWhitespace();
    parseDeclarationBlock();
    element.done(resultElementType);

    return true;
  }

  protected boolean parseAllSimpleAtRules() {
    return parseFontFace() || parseViewPort();
  }

  private boolean parseFontFace() {
    return parseSimpleAtRule(CssElementTypes.CSS_FONTFACE_SYM, CssElementTypes.CSS_FONTFACE);
  }

  private boolean parseViewPort() {
    return parseSimpleAtRule(CssElementTypes.CSS_VIEWPORT_SYM, CssElementTypes.CSS_VIEWPORT);
  }

  /**
   * The flag is set before any keyframe selector is parsed and cleared after the rule node is
   * closed.
   */
  protected boolean parseKeyframes() {
    if (getTokenType() != CssElementTypes.CSS_KEYFRAMES_SYM) return false;

    inKeyframesRuleset = true;
    PsiBuilder.Marker keyframes = createCompositeElement();
    addTokenAndSkipWhitespace();

    // A missing name becomes one error node over the tokens up to '{' or '}', so the block can
    // still be parsed.
    if (!parseKeyframesName()) {
      PsiBuilder.Marker error = createCompositeElement();

      while (!isDone() && getTokenType() != LBRACE && getTokenType() != RBRACE) {
        addToken();
      }

      error.error("invalid keyframes name");
    }

    if (addTokenOrError(LBRACE, "\'{\'")) {
      skipSgmlCommentDelimiters(false);
      // Loops over keyframe rule sets until '}' or end of input; the first rule set that fails
      // ends the loop, and the closing '}' is then required.
      while (!isDone() && getTokenType() != RBRACE) {
        boolean rulesetParsingResult = parseKeyframesRuleset();
        skipSgmlCommentDelimiters(false);
        if (!rulesetParsingResult) break;
      }
      addTokenOrError(RBRACE, "\'}\'");
    }

    keyframes.done(CssElementTypes.CSS_KEYFRAMES_RULE);
    inKeyframesRuleset = false;

    return true;
  }

  /**
   * Accepts a plain identifier, or the form ":name(ident)" or ":name()". In token terms that is
   * COLON, FUNCTION_TOKEN, a third token, then RPAREN, or IDENT and RPAREN. For the empty form,
   * addIdentOrError reports a missing identifier, but true is still returned.
   */
  protected boolean parseKeyframesName() {
    if (isIdent()) {
      return addIdentOrError();
    }
    else if (getTokenType() == COLON && lookAhead(1) == FUNCTION_TOKEN &&
             (lookAhead(3) == CssElementTypes.CSS_RPAREN || lookAhead(3) == IDENT && lookAhead(4) == CssElementTypes.CSS_RPAREN)) {
      // custom css prefix @keyframes :local(my-name)
      addToken();
      addToken();
      addToken();
      addIdentOrError();
      addToken();
      return true;
    }
    return false;
  }

  /**
   * A keyframe selector list followed by a declaration block. When the block is missing, tokens up
   * to '{' or '}' are wrapped in an error. The rule set marker is dropped on failure, so the error
   * node moves up to the parent. A failed selector list consumes nothing and returns false, which
   * ends the keyframes loop.
   */
  protected boolean parseKeyframesRuleset() {
    PsiBuilder.Marker ruleset = createCompositeElement();
    boolean result = false;

    if (parseKeyframeSelectorList()) {
      if (parseDeclarationBlock()) {
        result = true;
      }
      else {
        PsiBuilder.Marker error = createCompositeElement();

        while (!isDone() && getTokenType() != LBRACE && getTokenType() != RBRACE) {
          addToken();
        }

        error.error("keyframe block expected");
        result = false;
      }
    }

    if (result) {
      ruleset.done(CssElementTypes.CSS_RULESET);
    }
    else {
      ruleset.drop();
    }

    return result;
  }

  /**
   * Groups consecutive imports and the delimiters between them; if the first token is not an
   * import, nothing is created.
   */
  private void parseImportList() {
    if (!isImportSym(getTokenType())) return;

    PsiBuilder.Marker importList = createCompositeElement();

    while (parseImport()) {
      skipSgmlCommentDelimiters(true);
    }

    importList.done(CssElementTypes.CSS_IMPORT_LIST);
    importList.setCustomEdgeTokenBinders(commentsBefore, null);
  }

  protected boolean parseNamespaceList() {
    if (getTokenType() != CssElementTypes.CSS_NAMESPACE_SYM) return false;

    PsiBuilder.Marker namespaceList = createCompositeElement();

    while (parseNamespace()) {
      skipSgmlCommentDelimiters(true);
    }

    namespaceList.done(CssElementTypes.CSS_NAMESPACE_LIST);
    return true;
  }

  protected boolean parseNamespace() {
    if (getTokenType() != CssElementTypes.CSS_NAMESPACE_SYM) return false;

    PsiBuilder.Marker namespace = createCompositeElement();

    addTokenAndSkipWhitespace();
    parseNamespaceName();
    if (!parseUriOrString()) {
      createErrorElement(CssBundle.message("expected.a.uri.or.a.string"));
    }
    addSemicolonOrError();

    namespace.done(CssElementTypes.CSS_NAMESPACE);
    return true;
  }

  protected boolean parseNamespaceName() {
    if (isIdent()) {
      return addIdentOrError();
    }
    return false;
  }

  /**
   * A url is tried before a string.
   */
  protected boolean parseUriOrString() {
    return parseUri() || parseCssString();
  }

  /**
   * Wraps exactly one string token in a CSS_STRING node.
   */
  protected boolean parseCssString() {
    if (getTokenType() != STRING_TOKEN) return false;

    PsiBuilder.Marker string = createCompositeElement();
    addTokenAndSkipWhitespace();
    string.done(CssElementTypes.CSS_STRING);

    return true;
  }

  protected boolean parseImportReference() {
    return parseUriOrString();
  }

  /**
   * Import reference, then an optional supports(...) condition, then a media list, then ';'. Each
   * optional part is tried only while the current token is not ';'.
   */
  protected boolean parseImport() {
    if (!isImportSym(getTokenType())) return false;

    PsiBuilder.Marker anImport = createCompositeElement();
    addTokenAndSkipWhitespace();

    if (!parseImportReference()) {
      createErrorElement(CssBundle.message("expected.a.uri.or.a.string"));
    }

    if (getTokenType() != CssElementTypes.CSS_SEMICOLON) {
      parseImportSupportsCondition();
    }

    if (getTokenType() != CssElementTypes.CSS_SEMICOLON) {
      parseMediumList();
    }

    addSemicolonOrError();

    anImport.done(CssElementTypes.CSS_IMPORT);
    return true;
  }

  /**
   * Only a function token spelled exactly supports, whose raw next token is '(', counts here; it
   * allows no whitespace between them. Both tokens are consumed, and then a supports condition or
   * a single declaration is parsed. The ')' is required only after one of them succeeded.
   */
  protected boolean parseImportSupportsCondition() {
    if (isSupportsClause(getTokenType(), getTokenText()) && rawLookup(1) == CssElementTypes.CSS_LPAREN) {
      PsiBuilder.Marker supports = createCompositeElement();

      addToken();
      addToken();

      if (!parseSupportsCondition() && !parseSingleDeclarationInBlock(true)) {
        createErrorElement(CssBundle.message("expected", "supports condition or declaration"));
      } else {
        addRParenOrError();
      }

      supports.done(CssElementTypes.CSS_SUPPORTS);
      return true;
    }
    return false;
  }

  protected boolean isImportSym(IElementType tokenType) {
    return tokenType == IMPORT_SYM;
  }

  protected boolean parseStylesheetItem() {
    // A rule set is tried first. Every at-rule parser below consumes nothing when its keyword is
    // absent, so the token read next is still the item's first token.
    if (parseRuleset()) return true;

    IElementType tokenType = getTokenType();
    if (parsePage() ||
        parseKeyframes() ||
        parseMedia() ||
        parseSupports() ||
        parseAllSimpleAtRules() ||
        parseValueAtRule() ||
        parseScope() ||
        parseCounterStyle() ||
        parseRegion() ||
        parseDocument() ||
        parseApply()
    ) {
      return true;
    }

    // An import is also accepted here, outside the import list, so an @import after other rules
    // still gets an import node.
    if (isImportSym(getTokenType())) {
      parseImport();
      return true;
    }

    // Generic at-keywords go to the parseAtRule hook first, which returns false in this class, and
    // then to bad at-rule recovery.
    if (tokenType == CssElementTypes.CSS_ATKEYWORD) {
      if (parseAtRule() || parseBadAtRule(false)) {
        return true;
      }
    }
    return false;
  }

  private boolean parseApply() {
    if (getTokenType() != CssElementTypes.CSS_APPLY_SYM) {
      return false;
    }
    final PsiBuilder.Marker element = createCompositeElement();
    addSingleToken();
    while (!isDone() && getTokenType() != LBRACE && getTokenType() != RBRACE && getTokenType() != SEMICOLON) {
      addToken();
    }
    element.done(CssElementTypes.CSS_APPLY);
    return true;
  }

  protected boolean parseDocument() {
    if (getTokenType() == CssElementTypes.CSS_DOCUMENT_SYM) {
      PsiBuilder.Marker marker = createCompositeElement();

      addTokenAndSkipWhitespace();
      if (getTokenType() == LBRACE) {
        createErrorElement(CssBundle.message("expected", "function"));
      }
      while (getTokenType() != null && getTokenType() != LBRACE) {
        addTokenAndSkipWhitespace();
      }

      parseNestedRulesetList();
      marker.done(CssElementTypes.CSS_DOCUMENT_RULE);

      return true;
    }
    return false;
  }

  protected boolean parseRegion() {
    if (getTokenType() == CssElementTypes.CSS_REGION_SYM) {
      PsiBuilder.Marker marker = createCompositeElement();

      addTokenAndSkipWhitespace();
      parseSelector();

      parseNestedRulesetList();
      marker.done(CssElementTypes.CSS_REGION_RULE);
      return true;
    }
    return false;
  }

  protected boolean parseAtRule() {
    return false;
  }

  protected boolean parseScope() {
    if (getTokenType() != CssElementTypes.CSS_SCOPE_SYM) {
      return false;
    }

    PsiBuilder.Marker page = createCompositeElement();

    addTokenAndSkipWhitespace();

    parseSelectorList();
    parseNestedRulesetList();

    page.done(CssElementTypes.CSS_SCOPE_RULE);
    return true;
  }

  protected boolean parseCounterStyle() {
    if (getTokenType() != CssElementTypes.CSS_COUNTER_STYLE_SYM) {
      return false;
    }

    PsiBuilder.Marker counterStyle = createCompositeElement();

    addTokenAndSkipWhitespace();

    addIdentOrError();

    parseDeclarationBlock();

    counterStyle.done(CssElementTypes.CSS_COUNTER_STYLE_RULE);
    return true;
  }

  protected boolean parsePage() {
    if (getTokenType() != CssElementTypes.CSS_PAGE_SYM) {
      return false;
    }
    PsiBuilder.Marker page = createCompositeElement();

    addTokenAndSkipWhitespace();

    parsePageSelectors();

    parseDeclarationBlock(CssElementTypes.CSS_PAGE_BLOCK);

    page.done(CssElementTypes.CSS_PAGE);
    return true;
  }

  /**
   * Comma-separated page selectors; a comma without a selector after it adds an error, but the
   * loop goes on while commas follow.
   */
  private void parsePageSelectors() {
    if (parsePageSelector()) {
      while (getTokenType() == COMMA) {
        addToken();
        if (!parsePageSelector()) {
          createErrorElement(CssBundle.message("expected", "page selector"));
        }
      }
    }
  }

  private boolean parsePageSelector() {
    if (!isIdent() && getTokenType() != COLON) return false;

    boolean result = false;
    if (isIdent()) {
      addIdentOrError();
      result = true;
    }

    while ((!result || !hasWhitespaceBefore()) && getTokenType() == COLON) {
      final PsiBuilder.Marker pseudoPage = createCompositeElement();
      addToken();

      // Whitespace between the colon and the name yields an "expected identifier" error, and the
      // pseudo page node is still closed.
      if (!hasWhitespaceBefore()) {
        if (isIdent()) {
          addIdentOrError();
          result = true;
        }
        else if (getTokenType() == CssElementTypes.CSS_FUNCTION_TOKEN) {
          parseFunction(true);
          result = true;
        }
        else {
          createErrorElement(CssBundle.message("expected", IDENTIFIER));
        }
      }
      else {
        createErrorElement(CssBundle.message("expected", IDENTIFIER));
      }
      pseudoPage.done(CssElementTypes.CSS_PSEUDO_PAGE);
    }
    return result;
  }

  protected boolean parseDeclarationBlock() {
    return parseDeclarationBlock(CssElementTypes.CSS_DECLARATION_BLOCK);
  }

  protected boolean parseDeclarationBlock(final ILazyParseableElementType blockElementType) {
    // Outside inline mode the block is not parsed here; CssBlockSkipper gets the block type to
    // use.
    if (!parseInlineCss) {
      return CssBlockSkipper.skipDeclarationBlockAndCollapse(this, blockElementType);
    }

    // Cleared for the body so that nested blocks are deferred again; it is set back to true after
    // the body, and no return comes before that.
    parseInlineCss = false;
    IElementType currentTokenType = getTokenType();
    boolean withBraces = false;
    // Braces are optional: a block reparsed as a root may be a bare list of declarations.
    if (currentTokenType == LBRACE) {
      addTokenAndSkipWhitespace();
      withBraces = true;
    }

    boolean unexpectedEnd = isDone();
    skipSgmlCommentDelimiters(false);
    while (!isDone()) {
      // Offset before the declaration; comparing it afterwards tells whether the declaration
      // consumed anything.
      final int lastPosition = myBuilder.getCurrentOffset();
      // Page margin rules are allowed only in page blocks. A false result means a '{' was found
      // where a declaration was expected, and the block ends.
      if (!parseSingleDeclarationInBlock(blockElementType == CssElementTypes.CSS_PAGE_BLOCK, true)) {
        unexpectedEnd = true;
        break;
      }

      if (isSemicolonRequired()) {
        if (getTokenType() != SEMICOLON) {
          // The declaration consumed tokens but no ';' follows. A missing-';' error is added, and
          // parsing goes straight to the next declaration unless a '{' comes next.
          if (lastPosition < myBuilder.getCurrentOffset() && !isDone() && getTokenType() != RBRACE) {
            addSemicolonOrError();
            if (getTokenType() != LBRACE) {
              continue;
            }
          }

          // Recovery skips to the next '{', '}' or ';', which decides how the block continues.
          advanceUntil(LBRACE, RBRACE, SEMICOLON);
          final IElementType tokenType = getTokenType();
          if (isDone()) {
            unexpectedEnd = true;
            break;
          }
          else if (tokenType == SEMICOLON) {
            addToken();
          }
          else if (tokenType == RBRACE) {
            if (withBraces) {
              break;
            }
            else {
              addToken();
            }
          }
          else if (tokenType == LBRACE) {
            // parseInlineCss is false at this point, so this nested block is handed to
            // CssBlockSkipper.
            parseDeclarationBlock();
          }
        }
        else {
          addToken();
        }
      }
      skipSgmlCommentDelimiters(false);
    }

    if (withBraces) {
      if (getTokenType() != RBRACE || unexpectedEnd) {
        createErrorElement(CssBundle.message("expected", "\'}\'"));
      }

      if (getTokenType() == RBRACE) {
        addToken();
      }
    }

    // check for left terms
    if (!isDone()) {
      PsiBuilder.Marker error = createCompositeElement();
      while (!isDone()) {
        addToken();
      }
      error.error("Unexpected terms");
    }

    parseInlineCss = true;

    return true;
  }

  /**
   * Consumes tokens up to the first stop token, which it does not consume; with no stop types
   * given, it consumes to end of input.
   */
  public void advanceUntil(IElementType... stopElements) {
    TokenSet set = TokenSet.create(stopElements);
    while (!isDone() && !set.contains(getTokenType())) {
      addToken();
    }
  }

  /**
   * Overridable; in this class it reports the flag set by the last parseSingleDeclarationInBlock
   * call.
   */
  protected boolean isSemicolonRequired() {
    return mySemicolonRequired;
  }

  private boolean parseSingleDeclarationInBlock(boolean parseInlineCss) {
    return parseSingleDeclarationInBlock(false, parseInlineCss);
  }

  protected boolean parseSingleDeclarationInBlock(boolean withPageMarginRules, boolean parseInlineCss) {
    return parseSingleDeclarationInBlock(withPageMarginRules, parseInlineCss, true);
  }

  protected boolean parseSingleDeclarationInBlock(boolean withPageMarginRules, boolean parseInlineCss, boolean requirePropertyValue) {
    return parseSingleDeclarationInBlock(withPageMarginRules, parseInlineCss, requirePropertyValue, CssElementTypes.CSS_DECLARATION);
  }

  protected boolean parseSingleDeclarationInBlock(boolean withPageMarginRules, boolean parseInlineCss, boolean requirePropertyValue,
                                                  @NotNull IElementType elementType) {
    if (!myIsMediaFeature && parseApply()) {
      return true;
    }

    if (withPageMarginRules) {
      if (getTokenType() == CssElementTypes.CSS_PAGE_MARGIN_SYM) {
        parsePageMarginRule();
        mySemicolonRequired = false;
        return true;
      } else if (getTokenType() == CssElementTypes.CSS_ATKEYWORD) {
        // An unknown at-keyword inside a page block becomes a bad at-rule: the keyword is marked
        // as an error, and its declaration block is parsed.
        PsiBuilder.Marker atRule = myBuilder.mark();

        PsiBuilder.Marker error = myBuilder.mark();
        addToken();
        error.error("Unknown page margin keyword");

        parseDeclarationBlock();
        atRule.done(CssElementTypes.CSS_BAD_AT_RULE);

        mySemicolonRequired = false;
        return true;
      }
    }

    mySemicolonRequired = true;

    if (isIdent() || getTokenType() == NUMBER || getTokenType() == HASH || getTokenType() == CssElementTypes.CSS_BAD_CHARACTER) {
      // When the parseInlineCss argument is false, this scans ahead without keeping tokens. It
      // finds the first ';', '{' or '}' outside expression(...) parentheses. For "x: expression(a;
      // b); y", the inner ';' is skipped at depth 1, the ')' brings the depth back to 0, and the
      // scan stops at the next ';'.
      if (!parseInlineCss) {
        final PsiBuilder.Marker position = myBuilder.mark();

        int insideExpression = 0;

        while (true) {
          addToken();
          if (isDone()) {
            break;
          }
          final IElementType tt = getTokenType();

          if (insideExpression == 0 && tt == CssElementTypes.CSS_EXPRESSION) {
            addToken(); // go to (
            if (getTokenType() == CssElementTypes.CSS_LPAREN) {
              insideExpression = 1; // remaining params will be added from below
            }
            continue;
          }

          if (insideExpression > 0) {
            if (tt == CssElementTypes.CSS_LPAREN) {
              insideExpression++;
            }
            else if (tt == CssElementTypes.CSS_RPAREN) {
              insideExpression--;
            }
          }

          if (insideExpression == 0 && (tt == SEMICOLON || tt == LBRACE || tt == RBRACE)) {
            break;
          }
        }

        // The scan is always rolled back; it only decides whether a '{' ahead means the block was
        // not closed.
        if (!shouldIgnoreLbraceAfterDeclaration() && getTokenType() == LBRACE) {
          // something is wrong
          position.rollbackTo();
          createErrorElement(CssBundle.message("expected", "\'}\'"));
          return false;
        }
        else {
          position.rollbackTo();
        }
      }

      parseDeclaration(false, requirePropertyValue, elementType);
    }

    // Checked after the ordinary case, so if a declaration ends at '*' or '-', a prefixed
    // declaration is also parsed in the same call.
    if (getTokenType() == ASTERISK || getTokenType() == CssElementTypes.CSS_MINUS) {
      if (!parseInlineCss) {
        final IElementType type = myBuilder.lookAhead(1);
        // When the parseInlineCss argument is false, the token after '*' or '-' must be an
        // identifier or end of input; anything else ends the block with an "expected '}'" error.
        if (type != null && !isIdent(type)) {
          createErrorElement(CssBundle.message("expected", "\'}\'"));
          return false;
        }
      }
      parseDeclaration(true, requirePropertyValue, elementType);
    }

    return true;
  }

  /**
   * A page margin keyword followed by its own declaration block.
   */
  private boolean parsePageMarginRule() {
    if (getTokenType() != CssElementTypes.CSS_PAGE_MARGIN_SYM) return false;
    PsiBuilder.Marker pageMargin = myBuilder.mark();
    addToken();
    parseDeclarationBlock();

    pageMargin.done(CssElementTypes.CSS_PAGE_MARGIN_RULE);
    return true;
  }

  protected boolean shouldIgnoreLbraceAfterDeclaration() {
    return false;
  }

  /**
   * Expects an identifier or hash as the property name. Otherwise it reports an error, consumes
   * the token anyway, and also consumes a following identifier, so "1 width" becomes one erroneous
   * property name.
   */
  protected void parsePropertyOfDeclaration() {
    boolean error = false;
    if (!isIdent() && HASH != getTokenType()) {
      createErrorElement(CssBundle.message("expected", "property name"));
      error = true;
    }
    addToken();
    if (error && isIdent()) addToken();
  }

  /**
   * Builds one declaration node. The property name text is kept only for identifiers and decides
   * two special cases: names ending in filter use the filter term list, and a "--" name followed
   * by ':' and '{' becomes a custom mixin with a declaration block.
   */
  protected void parseDeclaration(boolean asteriskDeclaration, boolean requirePropertyValue, @NotNull IElementType elementType) {
    final PsiBuilder.Marker declaration = createCompositeElement();

    String name = null;
    if (asteriskDeclaration) {
      // like "*   padding: 4"
      addToken();
      if (getTokenType() != null) {
        addTokenAndSkipWhitespace();
      }
    }
    else {
      if (myBuilder.getTokenType() == CssElementTypes.CSS_IDENT) {
        name = myBuilder.getTokenText();
      }
      parsePropertyOfDeclaration();
    }

    boolean filter = false;
    if (name != null && name.endsWith("filter")) {
      filter = true;
    }

    if (name != null && name.startsWith("--") && getTokenType() == COLON && lookAhead(1) == LBRACE) {
      addTokenOrError(COLON, "':'");
      parseDeclarationBlock();

      declaration.done(CssElementTypes.CSS_CUSTOM_MIXIN);
      return;
    }

    // With requirePropertyValue false, as for media features, ':' and a value are parsed only when
    // ':' is present, so both "(color)" and "(min-width: 100px)" parse.
    if (requirePropertyValue || getTokenType() == COLON) {
      addTokenOrError(COLON, "':'");

      if (filter) {
        parseFilterTermList();
      }
      else {
        parseTermList(true);
      }

      // The important token is consumed into the declaration after the value.
      if (getTokenType() == IMPORTANT) {
        addTokenAndSkipWhitespace();
      }
    }

    declaration.done(elementType);
  }

  /**
   * A selector list, then a declaration block; outside inline mode the block goes to
   * CssBlockSkipper.
   */
  protected boolean parseRuleset() {
    if (!isRulesetStart()) {
      return false;
    }

    PsiBuilder.Marker ruleset = createCompositeElement();

    parseSelectorList();
    parseDeclarationBlock();

    ruleset.done(CssElementTypes.CSS_RULESET);
    return true;
  }

  protected boolean parseSupports() {
    if (getTokenType() != CssElementTypes.CSS_SUPPORTS_SYM) {
      return false;
    }

    PsiBuilder.Marker supports = createCompositeElement();

    addToken();

    if (!parseSupportsCondition()) {
      createErrorElement(CssBundle.message("expected", "@supports condition"));
    }

    parseSupportsAtRuleBody();

    supports.done(CssElementTypes.CSS_SUPPORTS);
    return true;
  }

  protected void parseSupportsAtRuleBody() {
    parseNestedRulesetList();
  }

  /**
   * '{', rule set items until '}' or end of input, then '}'; each brace that is missing becomes an
   * error and is not consumed.
   */
  protected void parseNestedRulesetList() {
    addTokenOrError(LBRACE, "\'{\'");
    skipSgmlCommentDelimiters(true);

    while (parseRulesetListItem(true)) {
      skipSgmlCommentDelimiters(true);
    }

    addTokenOrError(RBRACE, "\'}\'");
  }

  /**
   * Opens a list marker with a condition marker inside it. "not (...)" gives one condition. A
   * parenthesized condition followed by an identifier becomes an and, or, or unknown list, typed
   * by the first operator. Otherwise the single condition is kept. When neither form starts here,
   * everything is rolled back and false is returned.
   */
  private boolean parseSupportsCondition() {
    PsiBuilder.Marker conditionList = createCompositeElement();

    PsiBuilder.Marker condition = createCompositeElement();
    if (parseSupportsNegation()) {
      condition.done(CssElementTypes.CSS_SUPPORTS_CONDITION);
      conditionList.drop();
      return true;
    } else if (parseSupportsConditionsInParens()) {
      if (isIdent()) {
        final IElementType listType;
        if (isAndToken()) {
          listType = CssElementTypes.CSS_SUPPORTS_CONDITION_AND_LIST;
          parseSupportsMultiConditions("and");
        } else if (isOrToken()) {
          listType = CssElementTypes.CSS_SUPPORTS_CONDITION_OR_LIST;
          parseSupportsMultiConditions("or");
        } else {
          listType = CssElementTypes.CSS_SUPPORTS_CONDITION_UNKNOWN_LIST;
          // With this text, the error built in parseSupportsMultiConditions reads "expected 'and'
          // or 'or'".
          parseSupportsMultiConditions("and' or 'or");
        }
        condition.drop();
        conditionList.done(listType);
      } else {
        // only one argument
        condition.done(CssElementTypes.CSS_SUPPORTS_CONDITION);
        conditionList.drop();
      }
      return true;
    } else
    {
      conditionList.rollbackTo();
      return false;
    }
  }

  /**
   * Each operator that differs from the first one, ignoring case, is wrapped in an error but
   * consumed. In "(a:b) and (c:d) or (e:f)", the list is an and-list, and the "or" gets an error.
   * A missing parenthesized condition after an operator ends the list.
   */
  private void parseSupportsMultiConditions(@NotNull final String operationText) {
    while (isIdent() || isOrToken() || isAndToken()) {
      if (!operationText.equalsIgnoreCase(getTokenText())) {
        PsiBuilder.Marker error = createCompositeElement();
        addIdentOrError();
        error.error(CssBundle.message("expected", '\'' + operationText + '\''));
      } else {
        addIdentOrError();
      }
      if (!parseSupportsConditionsInParens()) {
        createErrorElement(CssBundle.message("expected", "(@supports condition)"));
        break;
      }
    }
  }

  /**
   * "not" in any case, followed by a required parenthesized condition; it returns true even when
   * the condition is missing.
   */
  private boolean parseSupportsNegation() {
    if (isNotToken()) {
      addToken();
      if (!parseSupportsConditionsInParens()) {
        createErrorElement(CssBundle.message("expected", "(@supports condition)"));
      }
      return true;
    }
    return false;
  }

  /**
   * The enclosed form is tried first. Otherwise '(' holds either a nested supports condition or a
   * single declaration, and ')' is required.
   */
  private boolean parseSupportsConditionsInParens() {
    if (parseSupportsGeneralEnclosed()) return true;
    if (getTokenType() == CssElementTypes.CSS_LPAREN) {
      addToken();
      if (!parseSupportsCondition() && !parseSingleDeclarationInBlock(true)) {
        createErrorElement(CssBundle.message("expected", "@supports condition"));
      }
      addRParenOrError();
      return true;
    }
    return false;
  }

  /**
   * Matches a function token or '(' followed by the identifier any or unused, in any case, and
   * then ')'. On any other token it rolls back and consumes nothing.
   */
  private boolean parseSupportsGeneralEnclosed() {
    IElementType initialToken = getTokenType();
    if (initialToken == FUNCTION_TOKEN || initialToken == CssElementTypes.CSS_LPAREN) {
      PsiBuilder.Marker markerToRollback = createCompositeElement();
      addToken();
      String tokenText = getTokenText();
      if (isIdent() && ("any".equalsIgnoreCase(tokenText) || "unused".equalsIgnoreCase(tokenText))) {
        addToken();
        addRParenOrError();
        markerToRollback.drop();
        return true;
      } else {
        markerToRollback.rollbackTo();
      }
    }
    return false;
  }

  protected boolean parseMedia() {
    if (getTokenType() != CssElementTypes.CSS_MEDIA_SYM) return false;

    PsiBuilder.Marker media = createCompositeElement();
    addTokenAndSkipWhitespace();

    parseMediumList();
    parseNestedRulesetList();

    media.done(CssElementTypes.CSS_MEDIA);
    return true;
  }

  /**
   * Comma-separated media queries. Each query after a comma is required, so an empty slot adds an
   * error. If no marker was completed while the queries were parsed, both edges of the list bind
   * greedily to the left.
   */
  protected void parseMediumList() {
    PsiBuilder.Marker mediumList = createCompositeElement();

    LighterASTNode marker = myBuilder.getLatestDoneMarker();
    if (parseMediaQuery(false)) {
      while (getTokenType() == COMMA) {
        addTokenAndSkipWhitespace();
        parseMediaQuery(true);
      }
      LighterASTNode nextMarker = myBuilder.getLatestDoneMarker();
      mediumList.done(CssElementTypes.CSS_MEDIUM_LIST);
      if (nextMarker == null || nextMarker == marker) {
        mediumList.setCustomEdgeTokenBinders(WhitespacesBinders.GREEDY_LEFT_BINDER, WhitespacesBinders.GREEDY_LEFT_BINDER);
      }
    }
    else {
      mediumList.drop();
    }
  }

  /**
   * A media query: an optional "not" (any case) or "only" (exact case), then a media type. "and"
   * and an expression list may follow the type, or the expression list may stand alone. A second
   * identifier where "and" belongs is wrapped in an error, and expressions are still parsed. For a
   * required query, a missing start adds an error.
   */
  private boolean parseMediaQuery(boolean required) {
    if (!isIdent() && getTokenType() != CssElementTypes.CSS_LPAREN &&
        !isCustomMediaQueryIdent(false)) {
      if (required) {
        createErrorElement(CssBundle.message("expected", "'(' or " + IDENTIFIER));
      }
      return false;
    }

    PsiBuilder.Marker mediaQuery = createCompositeElement();

    if (isIdent()) {
      String s = getTokenText();
      if (isNotToken() || "only".equals(s)) {
        addTokenAndSkipWhitespace();
      }
    }

    if (isIdent()) {
      addTokenAndSkipWhitespace();
      if (isAndToken()) {
        addTokenAndSkipWhitespace();
        parseMediaExpressionList();
      } else if (isIdent()) {
        PsiBuilder.Marker error = createCompositeElement();
        addIdentOrError();
        error.error(CssBundle.message("expected", "'and'"));
        parseMediaExpressionList();
      }
    }
    else if (isCustomMediaQueryIdent(false)) {
      addCustomMediaQueryIdent();
      if (isAndToken()) {
        addTokenAndSkipWhitespace();
        parseMediaExpressionList();
      } else if (isIdent()) {
        PsiBuilder.Marker error = createCompositeElement();
        addIdentOrError();
        error.error(CssBundle.message("expected", "'and'"));
        parseMediaExpressionList();
      }
    }
    else if (getTokenType() == CssElementTypes.CSS_LPAREN) {
      parseMediaExpressionList();
    }

    mediaQuery.done(CssElementTypes.CSS_MEDIA_QUERY);
    return true;
  }

  /**
   * Media expressions separated by any identifier, custom media identifier, or token whose text is
   * "and"; the separator is consumed without a check.
   */
  private void parseMediaExpressionList() {
    PsiBuilder.Marker expList = createCompositeElement();

    while (!isDone()) {
      parseMediaExpression();

      if (isIdent() || isCustomMediaQueryIdent(false) || "and".equals(getTokenText())) {
        addTokenAndSkipWhitespace();
      }
      else {
        break;
      }
    }

    expList.done(CssElementTypes.CSS_MEDIA_EXPRESSION_LIST);
  }

  /**
   * A custom media identifier is tried under a rollback marker first. Otherwise '(' feature ')' is
   * parsed as a CSS_MEDIA_FEATURE declaration whose value is optional. "()" gives a "media
   * feature" error.
   */
  private void parseMediaExpression() {
    PsiBuilder.Marker mediaExp = createCompositeElement();

    boolean result = false;

    PsiBuilder.Marker markerToRollback = createCompositeElement();
    if (isCustomMediaQueryIdent(true)) {
      result = addCustomMediaQueryIdent();
    }

    if (!result) {
      markerToRollback.rollbackTo();
      addLParenOrError();

      // Set only around the feature parse, so @apply is not tried inside a media feature.
      myIsMediaFeature = true;
      if (getTokenType() == RPAREN) {
        createErrorElement(CssBundle.message("expected", "media feature"));
      }
      else {
        parseSingleDeclarationInBlock(false, true, false, CssElementTypes.CSS_MEDIA_FEATURE);
      }
      myIsMediaFeature = false;
      addRParenOrError();
    }
    else {
      markerToRollback.drop();
    }
    mediaExp.done(CssElementTypes.CSS_MEDIA_EXPRESSION);
  }

  protected boolean addLParenOrError() {
    return addTokenOrError(CssElementTypes.CSS_LPAREN, "'('");
  }

  /**
   * Always false in this class, so the custom media identifier branches run only when a subclass
   * overrides this.
   */
  protected boolean isCustomMediaQueryIdent(boolean insideMediaExpression) {
    return false;
  }

  /**
   * This default consumes '(' and ')' and puts an error between them.
   */
  protected boolean addCustomMediaQueryIdent() {
    addLParenOrError();
    createErrorElement(IDENTIFIER);
    addRParenOrError();
    return true;
  }

  /**
   * Rolls back the whole list when the first selector fails, which also undoes any number or
   * identifier that failed attempt consumed. Failures after a comma keep their tokens and add an
   * error.
   */
  private boolean parseKeyframeSelectorList() {
    PsiBuilder.Marker selectorList = createCompositeElement();

    boolean result = parseKeyframesSelector();
    while (getTokenType() == CssElementTypes.CSS_COMMA) {
      addTokenAndSkipWhitespace();

      if (!parseKeyframesSelector()) {
        createErrorElement(CssBundle.message("expected", "keyframes selector"));
        break;
      }
    }

    if (result) {
      selectorList.done(CssElementTypes.CSS_SELECTOR_LIST);
    }
    else {
      selectorList.rollbackTo();
    }

    return result;
  }

  /**
   * "NUMBER %" such as 50% is a selector. An identifier is accepted when inKeyframesRuleset is
   * set. Otherwise only from or to, directly before '{' or ',', are accepted. A failed attempt
   * drops its markers but keeps the consumed tokens.
   */
  private boolean parseKeyframesSelector() {
    boolean result = false;
    PsiBuilder.Marker selector = createCompositeElement();
    PsiBuilder.Marker simpleSelector = createCompositeElement();

    if (getTokenType() == CssElementTypes.CSS_NUMBER) {
      addToken();
      if (addTokenOrError(CssElementTypes.CSS_PERCENT, "'%'")) {
        result = true;
      }
    }
    else if (isIdent()) {
      String tokenText = getTokenText();
      addIdentOrError();

      result = inKeyframesRuleset ||
               (getTokenType() == LBRACE || getTokenType() == COMMA) && ("from".equals(tokenText) || "to".equals(tokenText));
    }

    if (result) {
      simpleSelector.done(CssElementTypes.CSS_KEYFRAMES_SELECTOR);
      selector.done(CssElementTypes.CSS_SELECTOR);
    }
    else {
      simpleSelector.drop();
      selector.drop();
    }

    return result;
  }

  /**
   * Every comma must be followed by a selector start; otherwise an error ends the list.
   */
  protected void parseSelectorList() {
    PsiBuilder.Marker selectorList = createCompositeElement();

    parseSelector();
    while (getTokenType() == COMMA) {
      addTokenAndSkipWhitespace();

      if (!isRulesetStart()) {
        createErrorElement(CssBundle.message("expected", "selector"));
        break;
      }
      parseSelector();
    }

    selectorList.done(CssElementTypes.CSS_SELECTOR_LIST);
  }

  /**
   * Simple selectors joined by combinators, or by whitespace when the next token starts a
   * selector. For "a > b c {", the '>' is consumed, b and c are parsed, and the loop stops at '{'.
   */
  protected void parseSelector() {
    PsiBuilder.Marker selector = createCompositeElement();

    while (true) {
      if (isDone()) {
        break;
      }

      parseSimpleSelector();
      if (SELECTORS_HIERARCHY_TOKENS.contains(getTokenType())) {
        addTokenAndSkipWhitespace();
      } else {
        if (!isRulesetStart()) {
          break;
        }
      }
      if (getTokenType() == LBRACE) break;
    }

    selector.done(CssElementTypes.CSS_SELECTOR);
  }

  /**
   * An optional type or universal selector, then an optional namespace part, "|name" or "|*", then
   * the suffixes. For example "svg|rect" or "*|*".
   */
  protected void parseSimpleSelector() {
    PsiBuilder.Marker simpleSelector = createCompositeElement();

    boolean hasPrefix = false;
    if (isSimpleSelectorStart()) {
      if (isIdent()) {
        addIdentOrError();
      }
      else {
        addToken();
      }
      hasPrefix = true;
    }

    if (getTokenType() == CssElementTypes.CSS_PIPE) {
      addToken();
      if (getTokenType() == CssElementTypes.CSS_ASTERISK) addToken();
      else addIdentOrError();
    }

    parseSelectorSuffixList(hasPrefix);

    simpleSelector.done(CssElementTypes.CSS_SIMPLE_SELECTOR);
  }

  /**
   * Collects classes, ids, pseudos and attributes up to the first one followed by whitespace. If a
   * type selector is followed by whitespace, the list stays empty, so "a .b" yields two simple
   * selectors. A bad character is wrapped in an error and ends the list.
   */
  protected void parseSelectorSuffixList(boolean hasPrefix) {
    PsiBuilder.Marker selectorSuffixList = createCompositeElement();

    if (hasPrefix && getTokenType() != TokenType.BAD_CHARACTER && hasWhitespaceBefore()) {
      selectorSuffixList.done(CssElementTypes.CSS_SELECTOR_SUFFIX_LIST);
      selectorSuffixList.setCustomEdgeTokenBinders(WhitespacesBinders.GREEDY_LEFT_BINDER, null);
      return;
    }

    while (true) {
      if (isDone()) {
        break;
      }

      if (parseClass() || parseIdSelector() || parsePseudo() || parseAttribute()) {
        if (hasWhitespaceBefore()) {
          break;
        }
      } else if (getTokenType() == TokenType.BAD_CHARACTER) {
        PsiBuilder.Marker element = createRootErrorElement();
        if (element != null) {
          addToken();
          element.error(CssBundle.message("expected", "valid token"));
        }
        break;
      } else {
        break;
      }
    }

    selectorSuffixList.done(CssElementTypes.CSS_SELECTOR_SUFFIX_LIST);
    selectorSuffixList.setCustomEdgeTokenBinders(WhitespacesBinders.GREEDY_LEFT_BINDER, null);
  }

  /**
   * Calling getTokenType first moves the builder past skipped tokens, so rawLookup(-1) sees the
   * raw token just before the current one. Only a whitespace token there counts; a comment
   * directly in front gives false.
   */
  public boolean hasWhitespaceBefore() {
    myBuilder.getTokenType();
    return myBuilder.rawLookup(-1) == CssElementTypes.CSS_WHITE_SPACE;
  }

  protected boolean parseIdSelector() {
    if (getTokenType() != HASH) {
      return false;
    }

    PsiBuilder.Marker idSelector = createCompositeElement();
    addToken();
    idSelector.done(CssElementTypes.CSS_ID_SELECTOR);

    return true;
  }

  /**
   * '[' name, an optional operator and value, an optional i flag (exactly "i"), then a required
   * ']'.
   */
  protected boolean parseAttribute() {
    if (getTokenType() != LBRACKET) {
      return false;
    }

    PsiBuilder.Marker attribute = createCompositeElement();
    addTokenAndSkipWhitespace();

    parseAttributeLSide();
    parseAttributeRSide();

    if (isIdent() && "i".equals(getTokenText())) {
      addSingleToken();
    }

    addTokenOrError(RBRACKET, "']'");

    attribute.done(CssElementTypes.CSS_ATTRIBUTE);

    return true;
  }

  /**
   * Accepts "name", "ns|name", "|name" and "*|name". A '*' not followed by '|' is consumed inside
   * an error. It returns true whenever it started on one of these tokens, even when errors were
   * added.
   */
  private boolean parseAttributeLSide() {
    if (isIdent() || getTokenType() == CssElementTypes.CSS_PIPE || getTokenType() == CssElementTypes.CSS_ASTERISK) {
      if (isIdent()) {
        addIdentOrError();
      }
      else if (getTokenType() == CssElementTypes.CSS_ASTERISK) {
        // an asterisk is only valid as a namespace wildcard like *|name
        if (myBuilder.lookAhead(1) != CssElementTypes.CSS_PIPE) {
          PsiBuilder.Marker error = myBuilder.mark();
          addToken();
          error.error("unexpected asterisk");
        }
        else {
          addToken();
        }
      }

      if (getTokenType() == CssElementTypes.CSS_PIPE) {
        addToken();
        addIdentOrError();
      }

      return true;
    }

    return false;
  }

  /**
   * Only an attribute operator starts a right side; the value must be a string or an identifier.
   */
  protected void parseAttributeRSide() {
    if (!CssElementTypes.ATTRIBUTE_OPERATORS.contains(getTokenType())) return;

    addTokenAndSkipWhitespace();

    PsiBuilder.Marker attributeRSide = createCompositeElement();

    if (!parseCssString()) {
      if (isIdent()) addIdentOrError();
      else createErrorElement(CssBundle.message("expected.a.string.or.an.identifier"));
    }

    attributeRSide.done(CssElementTypes.CSS_ATTRIBUTE_RSIDE);
  }

  /**
   * ':' or an adjacent '::', then a name. The node type comes from the descriptor lookup on the
   * name text, read before the whitespace check. Whitespace after the colons gives an error. An
   * identifier followed by '(' becomes a function node, and a function token goes to
   * parsePseudoFunction.
   */
  protected boolean parsePseudo() {
    if (getTokenType() != COLON) {
      return false;
    }

    PsiBuilder.Marker pseudo = createCompositeElement();
    addToken();
    // check for :: pseudo (like ::before or ::after)
    if (!hasWhitespaceBefore() && getTokenType() == COLON) {
      addToken();
    }

    IElementType tokenType = getTokenType();
    String tokenText = getTokenText();
    final IElementType type = suggestPseudoType(tokenText);

    if (hasWhitespaceBefore()) {
      createErrorElement(CssBundle.message("expected", IDENTIFIER));
      pseudo.done(type);
      return true;
    }

    if (isIdent(tokenType)) {
      final PsiBuilder.Marker possibleFunction = createCompositeElement();
      addIdentOrError();

      if (getTokenType() == CssElementTypes.CSS_LPAREN) {
        addTokenAndSkipWhitespace();
        parsePseudoTermList();
        addRParenOrError();
        possibleFunction.done(CssElementTypes.CSS_FUNCTION);
      }
      else {
        possibleFunction.drop();
      }
    }
    else if (tokenType == FUNCTION_TOKEN) {
      parsePseudoFunction();
    }
    else {
      createErrorElement(CssBundle.message("expected", IDENTIFIER));
    }

    pseudo.done(type);
    return true;
  }

  /**
   * Null text, no matching descriptor, or a first descriptor that is a pseudo-class descriptor all
   * give CSS_PSEUDO_CLASS; any other first descriptor gives CSS_PSEUDO_ELEMENT.
   */
  public static IElementType suggestPseudoType(final @Nullable String tokenText) {

    if (tokenText == null) return CssElementTypes.CSS_PSEUDO_CLASS;

    Collection<? extends CssPseudoSelectorDescriptor> pseudoSelectorDescriptor = CssDescriptorsUtil.getPseudoSelectorDescriptors(tokenText, null);
    return pseudoSelectorDescriptor.isEmpty() || Iterables.getFirst(pseudoSelectorDescriptor, null) instanceof CssPseudoClassDescriptor?
                                CssElementTypes.CSS_PSEUDO_CLASS : CssElementTypes.CSS_PSEUDO_ELEMENT;
  }

  /**
   * '.' followed by a name; with whitespace after the period, the class node holds only the
   * period.
   */
  protected boolean parseClass() {
    if (getTokenType() != PERIOD) {
      return false;
    }

    PsiBuilder.Marker cssClass = createCompositeElement();
    addToken();
    if (!hasWhitespaceBefore()) {
      addIdentOrError();
    }
    cssClass.done(CssElementTypes.CSS_CLASS);

    return true;
  }

  protected void createTermExpectedErrorElement() {
    createErrorElement(CssBundle.message("a.term.expected"));
  }

  /**
   * Splits the value at commas and "progid" (any case). If neither follows the first term list,
   * both markers are dropped and that list stays directly in the declaration. Otherwise each part
   * becomes a CSS_TERM holding its own term list, all inside one CSS_TERM_LIST.
   */
  protected void parseFilterTermList() {
    PsiBuilder.Marker filterTermList = createCompositeElement();
    PsiBuilder.Marker term = createCompositeElement();

    parseTermList(false, COMMA);
    if (getTokenType() == COMMA || "progid".equalsIgnoreCase(getTokenText())) {
      term.done(CssElementTypes.CSS_TERM);
    } else {
      term.drop();
      filterTermList.drop();
      return;
    }

    while (getTokenType() == COMMA || "progid".equalsIgnoreCase(getTokenText())) {
      if (getTokenType() == COMMA) {
        addTokenAndSkipWhitespace();
      }
      term = createCompositeElement();
      parseTermList(false, COMMA);
      term.done(CssElementTypes.CSS_TERM);
    }

    filterTermList.done(CssElementTypes.CSS_TERM_LIST);
  }

  protected boolean parseTermList(boolean strict, IElementType... stopElements) {
    return parseTermList(strict, false, stopElements);
  }

  /**
   * Parses terms separated by commas, slashes or nothing; a separator in the stop set is not
   * consumed. The list ends at end of input, at a terminator, or at a stop token. A term followed
   * by ':' is rolled back, so in "color: red margin: 0" the list stops before margin. In strict
   * mode a missing term adds an error. The result is false when the first term is missing or junk
   * had to be consumed.
   */
  protected boolean parseTermList(boolean strict, boolean nameValuePairSyntax, IElementType... stopElements) {
    final TokenSet stopSet = stopElements.length > 0 ? TokenSet.create(stopElements) : TokenSet.EMPTY;

    PsiBuilder.Marker termList = createCompositeElement();

    boolean taken = parseTerm(strict, nameValuePairSyntax);
    if (!taken && strict) {
      createTermExpectedErrorElement();
    }

    boolean result = taken;

    while (!isDone()) {
      IElementType type = getTokenType();

      if ((type == COMMA || type == CssElementTypes.CSS_SLASH) && !stopSet.contains(type)) {
        addTokenAndSkipWhitespace();
      }

      PsiBuilder.Marker lastTerm = createCompositeElement();
      if (parseTerm(strict, nameValuePairSyntax)) {
        if (!stopSet.contains(COLON) && getTokenType() == COLON) {
          lastTerm.rollbackTo();
          break;
        }
      }
      else {
        if (isDone() || isTermListFinished() || stopSet.contains(getTokenType())) {
          lastTerm.drop();
          break;
        }

        result = false;
        if (strict) {
          createTermExpectedErrorElement();
        }

        // An unparseable token that does not end the list is consumed so the loop always advances.
        addToken();
      }
      lastTerm.drop();
    }

    termList.done(CssElementTypes.CSS_TERM_LIST);

    if (!taken) {
      // Without a first term the list is empty, so the special right binder decides how much
      // trailing whitespace it takes.
      termList.setCustomEdgeTokenBinders(WhitespacesBinders.GREEDY_LEFT_BINDER, emptyBeforeWithMoreThanOneWhiteSpaceR);
    }

    return result;
  }

  protected boolean isTermListFinished() {
    return isTermListFinished(getTokenType());
  }

  /**
   * ';', '}', the important token and ')' end a term list.
   */
  protected boolean isTermListFinished(IElementType type) {
    return type == SEMICOLON || type == RBRACE || type == IMPORTANT || type == RPAREN;
  }

  /**
   * One term, built from an optional sign and then one value. The value may be an identifier or
   * hash (with a name=value pair when enabled), a unicode range, bracketed line names, a url, a
   * number, a string, a function or an expression. A sign followed by some other token gives an
   * error, and that token is consumed. Any failure on the first token returns false without
   * consuming.
   */
  protected boolean _parseTerm(boolean strict, boolean nameValuePairSyntax) {
    IElementType tokenType = getTokenType();
    if (!isIdent(tokenType) && tokenType != HASH && tokenType != NUMBER && tokenType != MINUS && tokenType != PLUS &&
        tokenType != STRING_TOKEN && tokenType != URI_START && tokenType != CssElementTypes.CSS_FUNCTION_TOKEN &&
        tokenType != LBRACKET && tokenType != CssElementTypes.CSS_UNICODE_RANGE && tokenType != CssElementTypes.CSS_EXPRESSION) {
      return false;
    }

    PsiBuilder.Marker term = createCompositeElement();

    int minusOrPlusEndOffset = -1;
    if (tokenType == MINUS || tokenType == PLUS) {
      // Offset where the raw token after the sign starts; parseNumberTerm compares it with the
      // number's offset to tell "-5" from "- 5".
      minusOrPlusEndOffset = myBuilder.rawTokenTypeStart(1);
      addSingleToken();
    }

    tokenType = getTokenType();
    if (isIdent(tokenType) || tokenType == HASH) {
      // Name=value syntax, enabled for Embed functions, builds TERM_LIST { TERM(name), '=', term
      // }.
      if (nameValuePairSyntax && lookAhead(1) == CssElementTypes.CSS_EQ) {
        final PsiBuilder.Marker termList = createCompositeElement();
        final PsiBuilder.Marker innerTerm = createCompositeElement();
        addTokenAndSkipWhitespace();
        innerTerm.done(CssElementTypes.CSS_TERM);
        addTokenAndSkipWhitespace();
        parseTerm(strict);
        termList.done(CssElementTypes.CSS_TERM_LIST);
      }
      else {
        addTokenAndSkipWhitespace();
      }
    }
    else if (tokenType == CssElementTypes.CSS_UNICODE_RANGE) {
      addSingleToken();
    }
    else if (tokenType == LBRACKET) {
      addSingleToken(); // [

      if (getTokenType() == IDENT) {
        final PsiBuilder.Marker termList = createCompositeElement();
        while (getTokenType() == IDENT) {
          final PsiBuilder.Marker identTerm = createCompositeElement();
          addSingleToken();
          identTerm.done(CssElementTypes.CSS_TERM);
        }
        termList.done(CssElementTypes.CSS_TERM_LIST);
      }

      addTokenOrError(RBRACKET, "']'"); // ]

      term.done(CssElementTypes.CSS_LINE_NAMES);

      return true;
    }
    else if (parseUri() || parseNumberTerm(minusOrPlusEndOffset) || parseCssString() ||
             parseFunction(strict) || parseExpression()) {
    }
    else if (tokenType != null) {
      createErrorElement(CssBundle.message("unexpected.token"));
      addToken();
    }

    term.done(CssElementTypes.CSS_TERM);

    return true;
  }

  /**
   * attr( name [unit or %] [, fallback] ): the name becomes an attribute term inside a term list.
   * A missing name rolls back the list and the markers inside it and adds an error; ')' is
   * required in both cases.
   */
  protected boolean parseAttrFunction() {
    if (getTokenType() == CssElementTypes.CSS_FUNCTION_TOKEN && "attr".equalsIgnoreCase(getTokenText())) {
      PsiBuilder.Marker function = createCompositeElement();

      addToken();
      addLParenOrError();

      PsiBuilder.Marker termList = createCompositeElement();
      PsiBuilder.Marker termAttr = createCompositeElement();
      PsiBuilder.Marker attribute = createCompositeElement();
      final boolean left = parseAttributeLSide();
      if (left) {
        attribute.done(CssElementTypes.CSS_ATTRIBUTE);
        termAttr.done(CssElementTypes.CSS_TERM);
        if (getTokenType() == COMMA || getTokenType() == RPAREN) {

        }
        else if (getTokenType() == CssElementTypes.CSS_PERCENT) {
          PsiBuilder.Marker term = createCompositeElement();
          addToken();
          term.done(CssElementTypes.CSS_TERM);
        }
        else {
          if (!parseTerm(false)) {
            // Reported through the builder directly, so it appears even while error reporting is
            // off.
            myBuilder.error(CssBundle.message("expected", "unit or ')'"));
          }
        }

        if (getTokenType() == COMMA) {
          addToken();
          parseTerm(true, false);
        }
        termList.done(CssElementTypes.CSS_TERM_LIST);
      }
      else {
        termList.rollbackTo();
        createErrorElement(CssBundle.message("expected", "attribute name"));
      }

      addRParenOrError();
      function.done(CssElementTypes.CSS_FUNCTION);

      return true;
    }
    return false;
  }

  /**
   * Matches a function whose name, after CssPropertyUtil.getElementNameWithoutVendorPrefix, equals
   * calc ignoring case. The math parser parses the contents into a term list between the
   * parentheses.
   */
  protected boolean parseCalcFunction() {
    if (getTokenType() != CssElementTypes.CSS_FUNCTION_TOKEN) return false;
    final String tokenText = getTokenText();
    if (tokenText == null) return false;
    final String functionName = CssPropertyUtil.getElementNameWithoutVendorPrefix(tokenText);
    if (!functionName.equalsIgnoreCase("calc")) return false;

    final PsiBuilder.Marker function = createCompositeElement();

    addToken();
    addLParenOrError();

    final PsiBuilder.Marker termList = createCompositeElement();

    final CssMathParser mathParser = getMathParser();
    mathParser.parse();

    termList.done(CssElementTypes.CSS_TERM_LIST);
    addRParenOrError();

    function.done(CssElementTypes.CSS_FUNCTION);
    return true;
  }

  protected CssMathParser getMathParser() {
    return MATH_PARSER;
  }

  private boolean parseTerm(boolean strict) {
    return parseTerm(strict, false);
  }

  private boolean parseTerm(boolean strict, boolean nameValuePairSyntax) {
    return (_parseTerm(strict, nameValuePairSyntax));
  }

  /**
   * expression, '(' and a raw token list as the parameter, then ')'.
   */
  public boolean parseExpression() {
    if (getTokenType() != CssElementTypes.CSS_EXPRESSION) return false;

    final PsiBuilder.Marker expression = createCompositeElement();

    addTokenAndSkipWhitespace();
    addLParenOrError();

    PsiBuilder.Marker expressionParameter = createCompositeElement();
    parseExpressionTokenList();
    expressionParameter.done(CssElementTypes.CSS_EXPRESSION_PARAMETER);
    addRParenOrError();

    expression.done(CssElementTypes.CSS_EXPRESSION);
    return true;
  }

  /**
   * Operator-like tokens and function tokens that may appear inside an expression(...) body.
   */
  public static boolean isCssExpressionType(IElementType type) {
    return type == CssElementTypes.CSS_COLON ||
           type == CssElementTypes.CSS_EQ ||
           type == CssElementTypes.CSS_GT ||
           type == CssElementTypes.CSS_MINUS ||
           type == CssElementTypes.CSS_PLUS ||
           type == CssElementTypes.CSS_PERIOD ||
           type == CssElementTypes.CSS_SLASH ||
           type == CssElementTypes.CSS_BAD_CHARACTER ||
           type == CssElementTypes.CSS_FUNCTION_TOKEN;
  }

  /**
   * Consumes expression tokens while tracking the depth of '(' and ')'. An unmatched ')' ends the
   * list and is left for the caller. At depth 0, ';' or '}' also ends it, unless a function token
   * was seen. For "x + (y))", the depth goes 1 then 0, and the second ')' stops the loop.
   */
  private void parseExpressionTokenList() {

    int openParen = 0;
    boolean afterFunction = false; // after a function token, ';' and '}' no longer end the expression
    while (!isDone()) {
      IElementType type = getTokenType();
      if (isCssExpressionType(type)) {
        addTokenAndSkipWhitespace();
        if (type == CssElementTypes.CSS_FUNCTION_TOKEN) {
          afterFunction = true;
        }
      }
      else if (isIdent()) {
        addIdentOrError();
      }
      else {
        type = getTokenType();
        if (type == CssElementTypes.CSS_LPAREN) {
          openParen++;
          addToken();
        }
        else if (type == CssElementTypes.CSS_RPAREN) {
          if (openParen == 0) {
            break;
          }
          if (openParen > 0) {
            openParen--;
            addToken();
          }
        }
        else if (isDone() || ((type == SEMICOLON || type == RBRACE) && !afterFunction)) {
          // Reached only at ';' or '}'; with parentheses still open, it adds a missing-')' error.
          if (openParen > 0) addRParenOrError();
          break;
        }
        else {
          addToken();
        }
      }
    }
  }

  /**
   * attr and calc get special parsing. Any other function consumes its name and the next token as
   * '(' without a check, then a term list unless ')' follows directly, then ')'. An Embed name, in
   * any case, turns on name=value pairs.
   */
  public boolean parseFunction(boolean strict) {
    if (getTokenType() != FUNCTION_TOKEN) return false; // it should be

    if (parseAttrFunction() || parseCalcFunction()) {
      return true;
    }

    PsiBuilder.Marker function = createCompositeElement();

    String s = getTokenText();
    addToken();
    addTokenAndSkipWhitespace();

    if (getTokenType() != CssElementTypes.CSS_RPAREN) {
      parseTermList(strict, "Embed".equalsIgnoreCase(s));
    }

    addRParenOrError();

    function.done(CssElementTypes.CSS_FUNCTION);
    return true;
  }

  /**
   * The name and the following token, then pseudo terms, then ')'; used for forms such as
   * :not(...) and :nth-child(...).
   */
  protected boolean parsePseudoFunction() {
    if (getTokenType() != FUNCTION_TOKEN) {
      return false; // it should be
    }

    PsiBuilder.Marker function = createCompositeElement();

    addToken();
    addTokenAndSkipWhitespace();

    parsePseudoTermList();

    addRParenOrError();

    function.done(CssElementTypes.CSS_FUNCTION);
    return true;
  }

  // parses nth expressions like 2n+1 or -n+3
  protected boolean parsePseudoExpression() {
    if (!isIdent() && NUMBER != getTokenType() && PLUS != getTokenType() && MINUS != getTokenType()) {
      return false;
    }

    if (isIdent() && !"n".equalsIgnoreCase(getTokenText())) return false;

    PsiBuilder.Marker expression = createCompositeElement();
    boolean op = false;
    while (true) {
      IElementType tokenType = getTokenType();
      if (MINUS == tokenType || PLUS == tokenType || NUMBER == tokenType || isIdent(tokenType)) {
        if (MINUS == tokenType || PLUS == tokenType) {
          addTokenAndSkipWhitespace();
          if (NUMBER == getTokenType()) {
            addTokenAndSkipWhitespace();
          }
          if (isIdent()) {
            addIdentOrError();
          }

          op = true;
        }
        else if (NUMBER == tokenType) {
          // A number or n after a complete part needs a sign between them, so "2n 3" adds an error
          // before the 3.
          if (op) {
            createErrorElement("'+' or '-' expected");
          }
          addTokenAndSkipWhitespace();
          if (isIdent()) {
            addIdentOrError();
          }

          op = true;
        }
        else if (isIdent()) {
          if (op) {
            createErrorElement("'+' or '-' expected");
          }
          addIdentOrError();
        }
      }
      else {
        expression.done(CssElementTypes.CSS_EXPRESSION);
        return RPAREN == tokenType;
      }
    }
  }

  /**
   * One argument of a pseudo function: an nth expression, an identifier, '*', a hash with an
   * optional attribute, a string, or a nested attribute, pseudo or class. Any other accepted start
   * token adds an error and is consumed.
   */
  protected boolean parsePseudoTerm() {
    IElementType tokenType = getTokenType();
    if (!isIdent(tokenType) &&
        !isSimpleSelectorStart() &&
        tokenType != HASH &&
        tokenType != PERIOD &&
        tokenType != COLON &&
        tokenType != LBRACKET &&
        tokenType != NUMBER &&
        tokenType != PLUS &&
        tokenType != ASTERISK &&
        tokenType != STRING_TOKEN &&
        tokenType != MINUS) {
      return false;
    }

    PsiBuilder.Marker term = createCompositeElement();
    tokenType = getTokenType();

    if (!parsePseudoExpression()) {
      if (isIdent()) {
        addIdentOrError();
      }
      else if (isSimpleSelectorStart()) {
        if (isIdent()) {
          addIdentOrError();
        }
        else addToken();
      }
      else if (tokenType == HASH) {
        addTokenAndSkipWhitespace();
        parseAttribute();
      }
      else if (tokenType == STRING_TOKEN) {
        parseCssString();
      }
      else if (!parseAttribute() && !parsePseudo() && !parseClass() && tokenType != null) {
        createErrorElement(CssBundle.message("unexpected.token"));
        addToken();
      }
    }

    term.done(CssElementTypes.CSS_TERM);

    return true;
  }

  /**
   * Like parseTermList, but with pseudo terms and commas. It ends at end of input, ';', '}', the
   * important token or ')'; any other junk adds an error and is consumed.
   */
  private void parsePseudoTermList() {
    PsiBuilder.Marker termList = createCompositeElement();

    boolean taken = parsePseudoTerm();
    if (!taken) {
      createTermExpectedErrorElement();
    }

    while (!isDone()) {
      IElementType type = getTokenType();

      if (type == COMMA) {
        addTokenAndSkipWhitespace();
      }

      if (!parsePseudoTerm()) {
        type = getTokenType();
        if (isDone() || type == SEMICOLON || type == RBRACE || type == IMPORTANT || type == RPAREN) {
          break;
        }

        createTermExpectedErrorElement();

        addToken();
      }
    }

    termList.done(CssElementTypes.CSS_TERM_LIST);
  }

  /**
   * Matches a url token whose text starts with "#{", then an optional string, then an optional url
   * token ending in "}". It returns true once the first token matched, even without the rest.
   */
  private boolean parseJsfResource() {
    if (getTokenType() != CssElementTypes.CSS_URL) return false;

    String tokenText = getTokenText();
    if (tokenText != null && tokenText.startsWith("#{")) {
      addToken();
    }
    else {
      return false;
    }

    if (getTokenType() != STRING_TOKEN) return true;
    addToken();

    if (getTokenType() == CssElementTypes.CSS_URL) {
      tokenText = getTokenText();
      if (tokenText != null && tokenText.endsWith("}")) {
        addToken();
      }
    }

    return true;
  }

  protected boolean parseUriContent() {
    return false;
  }

  /**
   * url, then '(', then content: the parseUriContent hook, a string, the "#{" form, or a raw url
   * token. Without any of these it adds an error; ')' is required.
   */
  protected boolean parseUri() {
    if (getTokenType() != URI_START) return false;

    PsiBuilder.Marker uri = createCompositeElement();

    addToken();
    addLParenOrError();
    if (!parseUriContent() && !parseCssString() && !parseJsfResource()) {
      if (getTokenType() == CssElementTypes.CSS_URL) {
        addToken();
      }
      else {
        createErrorElement(CssBundle.message("expected.a.string.or.a.url"));
      }
    }

    addRParenOrError();
    uri.done(CssElementTypes.CSS_URI);

    return true;
  }

  private boolean parseNumberTerm(int minusPlusEndOffset) {
    if (getTokenType() != NUMBER) return false;

    // A sign separated from the number by whitespace: it returns true without consuming, so the
    // term holds only the sign and the number is parsed as the next term.
    if (minusPlusEndOffset != -1 && (minusPlusEndOffset != myBuilder.getCurrentOffset())) {
      // the sign is separated from the number
      return true;
    }

    PsiBuilder.Marker numberTerm = createCompositeElement();
    int numberEnd = myBuilder.rawTokenTypeStart(1);
    addToken();

    IElementType tokenType = getTokenType();
    int identStart = myBuilder.getCurrentOffset();
    // An identifier unit or '%' joins the number only when it starts exactly where the number
    // ends. "10px" gives one number term, while "10 px" leaves px as a separate term.
    if (isIdent(tokenType) && tokenType != CssElementTypes.CSS_MINUS || tokenType == CssElementTypes.CSS_PERCENT) {
      if (numberEnd == identStart) {
        addToken();
      }
    }

    numberTerm.done(CssElementTypes.CSS_NUMBER_TERM);
    return true;
  }

  /**
   * Changes error reporting for every parser instance at once, since the flag is static.
   */
  public static void setDoSyntaxErrorReporting(boolean _doSyntaxErrorReporting) {
    doSyntaxErrorReporting = _doSyntaxErrorReporting;
  }

  /**
   * True only for a function token spelled exactly supports; "Supports" does not match.
   */
  public static boolean isSupportsClause(IElementType tokenType, String tokenText) {
    return tokenType == CssElementTypes.CSS_FUNCTION_TOKEN && "supports".equals(tokenText);
  }

  public boolean supportsNestedBlocks() {
    return false;
  }
}
