package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The JavaScript tokenizer behind JSFlexAdapter, one instance per lexing run. It covers every
 * dialect: the options holder decides about XML literals (E4X, JSX), TypeScript and Flow syntax,
 * ActionScript tokens, GWT native references and Nashorn here-documents.
 * <p>
 * The lexer state (always below 32) says what is being read; code nested in markup or in template
 * strings is tracked by a stack of frames, which the adapter saves in the upper bits of its state
 * through {@link #getNestedBlocksCount()} and restores through {@link #clearState(int)}.
 * <p>
 * States:
 * <ul>
 * <li>{@link #YYINITIAL} (0) code where an operand may start: "/" begins a regular expression and,
 * in dialects with XML literals, "<" may begin a tag;</li>
 * <li>{@link #DIV_OR_GT} (1) code right after an operand: "/" divides, "<" compares;</li>
 * <li>{@link #STRING_TEMPLATE} (2) text of a template string;</li>
 * <li>3 to 6: inside a documentation comment when JSDoc tokens are asked for, the states of
 * _JSDocLexer shifted by {@link #DOC_COMMENT_STATE_BASE};</li>
 * <li>{@link #XML_TAG_NAME_EXPECTED} (7) after "<" of a start tag;</li>
 * <li>{@link #XML_TAG} (8) attributes of a start tag;</li>
 * <li>{@link #XML_CONTENT} (9) between tags;</li>
 * <li>{@link #XML_ATTR_VALUE_DQ} (10) and {@link #XML_ATTR_VALUE_SQ} (11) quoted attribute
 * values;</li>
 * <li>{@link #TSX_GENERIC_ARGUMENTS} (12) type arguments of a TSX tag, "<Comp<T>>";</li>
 * <li>{@link #XML_END_TAG} (13) after "</".</li>
 * </ul>
 */
public class _JavaScriptLexer implements FlexLexer {
  public static final int YYINITIAL = 0;
  public static final int DIV_OR_GT = 1;
  public static final int STRING_TEMPLATE = 2;
  public static final int DOC_COMMENT_STATE_BASE = 2;
  public static final int XML_TAG_NAME_EXPECTED = 7;
  public static final int XML_TAG = 8;
  public static final int XML_CONTENT = 9;
  public static final int XML_ATTR_VALUE_DQ = 10;
  public static final int XML_ATTR_VALUE_SQ = 11;
  public static final int TSX_GENERIC_ARGUMENTS = 12;
  public static final int XML_END_TAG = 13;

  // kinds of nesting frames
  private static final int FRAME_ELEMENT = 0;
  private static final int FRAME_SCRIPT_IN_CONTENT = 1;
  private static final int FRAME_SCRIPT_IN_TAG = 2;
  private static final int FRAME_TEMPLATE = 3;

  private static final int MAX_SAVED_FRAMES = 3;
  private static final int MAX_SAVED_COUNT = 15;

  private static final Map<String, IElementType> KEYWORDS = new HashMap<>();

  static {
    IElementType[] keywords = {
      JSTokenTypes.BREAK_KEYWORD, JSTokenTypes.CASE_KEYWORD, JSTokenTypes.CATCH_KEYWORD, JSTokenTypes.CONST_KEYWORD,
      JSTokenTypes.CONTINUE_KEYWORD, JSTokenTypes.DEBUGGER_KEYWORD, JSTokenTypes.DEFAULT_KEYWORD, JSTokenTypes.DELETE_KEYWORD,
      JSTokenTypes.DO_KEYWORD, JSTokenTypes.ELSE_KEYWORD, JSTokenTypes.FINALLY_KEYWORD, JSTokenTypes.FOR_KEYWORD,
      JSTokenTypes.FUNCTION_KEYWORD, JSTokenTypes.IF_KEYWORD, JSTokenTypes.IN_KEYWORD, JSTokenTypes.INSTANCEOF_KEYWORD,
      JSTokenTypes.NEW_KEYWORD, JSTokenTypes.RETURN_KEYWORD, JSTokenTypes.SWITCH_KEYWORD, JSTokenTypes.THIS_KEYWORD,
      JSTokenTypes.THROW_KEYWORD, JSTokenTypes.TRY_KEYWORD, JSTokenTypes.TYPEOF_KEYWORD, JSTokenTypes.VAR_KEYWORD,
      JSTokenTypes.VOID_KEYWORD, JSTokenTypes.WHILE_KEYWORD, JSTokenTypes.WITH_KEYWORD, JSTokenTypes.TRUE_KEYWORD,
      JSTokenTypes.FALSE_KEYWORD, JSTokenTypes.NULL_KEYWORD, JSTokenTypes.UNDEFINED_KEYWORD, JSTokenTypes.CLASS_KEYWORD,
      JSTokenTypes.ENUM_KEYWORD, JSTokenTypes.EXPORT_KEYWORD, JSTokenTypes.EXTENDS_KEYWORD, JSTokenTypes.IMPORT_KEYWORD,
      JSTokenTypes.SUPER_KEYWORD, JSTokenTypes.EACH_KEYWORD, JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD,
      JSTokenTypes.IMPLEMENTS_KEYWORD, JSTokenTypes.INTERFACE_KEYWORD, JSTokenTypes.LET_KEYWORD, JSTokenTypes.PACKAGE_KEYWORD,
      JSTokenTypes.PRIVATE_KEYWORD, JSTokenTypes.PROTECTED_KEYWORD, JSTokenTypes.PUBLIC_KEYWORD, JSTokenTypes.STATIC_KEYWORD,
      JSTokenTypes.YIELD_KEYWORD, JSTokenTypes.AWAIT_KEYWORD, JSTokenTypes.ASYNC_KEYWORD, JSTokenTypes.FROM_KEYWORD,
      JSTokenTypes.OF_KEYWORD, JSTokenTypes.MIXIN_KEYWORD, JSTokenTypes.REQUIRES_KEYWORD, JSTokenTypes.DECORATOR_KEYWORD,
      JSTokenTypes.AS_KEYWORD, JSTokenTypes.IS_KEYWORD, JSTokenTypes.INTERNAL_KEYWORD, JSTokenTypes.NATIVE_KEYWORD,
      JSTokenTypes.USE_KEYWORD, JSTokenTypes.NAMESPACE_KEYWORD, JSTokenTypes.INCLUDE_KEYWORD, JSTokenTypes.DYNAMIC_KEYWORD,
      JSTokenTypes.FINAL_KEYWORD, JSTokenTypes.OVERRIDE_KEYWORD, JSTokenTypes.VIRTUAL_KEYWORD, JSTokenTypes.INT_KEYWORD,
      JSTokenTypes.UINT_KEYWORD, JSTokenTypes.GOTO_KEYWORD, JSTokenTypes.MODULE_KEYWORD, JSTokenTypes.DECLARE_KEYWORD,
      JSTokenTypes.REQUIRE_KEYWORD, JSTokenTypes.NUMBER_KEYWORD, JSTokenTypes.BOOLEAN_KEYWORD, JSTokenTypes.STRING_KEYWORD,
      JSTokenTypes.ANY_KEYWORD, JSTokenTypes.TYPE_KEYWORD, JSTokenTypes.SYMBOL_KEYWORD, JSTokenTypes.BIGINT_KEYWORD,
      JSTokenTypes.ABSTRACT_KEYWORD, JSTokenTypes.READONLY_KEYWORD, JSTokenTypes.GLOBAL_KEYWORD, JSTokenTypes.NEVER_KEYWORD,
      JSTokenTypes.OBJECT_TYPE_KEYWORD, JSTokenTypes.KEYOF_KEYWORD, JSTokenTypes.INFER_KEYWORD, JSTokenTypes.UNKNOWN_KEYWORD,
      JSTokenTypes.MIXED_KEYWORD, JSTokenTypes.MIXINS_KEYWORD, JSTokenTypes.OPAQUE_KEYWORD, JSTokenTypes.PROTO_KEYWORD
    };
    for (IElementType keyword : keywords) {
      KEYWORDS.put(((JSKeywordElementType)keyword).getKeyword(), keyword);
    }
  }

  /**
   * Keywords after which an operand is expected, so that "/" starts a regular expression.
   */
  private static final IElementType[] OPERAND_EXPECTED_AFTER = {
    JSTokenTypes.RETURN_KEYWORD, JSTokenTypes.TYPEOF_KEYWORD, JSTokenTypes.INSTANCEOF_KEYWORD, JSTokenTypes.IN_KEYWORD,
    JSTokenTypes.OF_KEYWORD, JSTokenTypes.NEW_KEYWORD, JSTokenTypes.DELETE_KEYWORD, JSTokenTypes.VOID_KEYWORD,
    JSTokenTypes.THROW_KEYWORD, JSTokenTypes.CASE_KEYWORD, JSTokenTypes.DO_KEYWORD, JSTokenTypes.ELSE_KEYWORD,
    JSTokenTypes.YIELD_KEYWORD, JSTokenTypes.AWAIT_KEYWORD, JSTokenTypes.EXTENDS_KEYWORD, JSTokenTypes.DEFAULT_KEYWORD
  };

  @NotNull private final DialectOptionHolder myOptions;
  private final boolean myJsDocSupport;
  private final boolean myTagsAllowed;

  private CharSequence myBuffer = "";
  private int myBufferEnd;
  private int myTokenStart;
  private int myTokenEnd;
  private int myState;

  /**
   * Nesting frames, innermost last; each entry is a kind in the low two bits and a count above:
   * the tag depth of an XML literal, or the open braces of script inside markup or a template.
   */
  private int[] myFrames = new int[8];
  private int myFrameCount;

  private IElementType myLastSignificantToken;
  private int myGenericAngleDepth;
  private int myParenthesesDepth;
  private long myConditionParentheses;

  private _JSDocLexer myDocLexer;
  private int myDocCommentEnd = -1;

  public _JavaScriptLexer(@NotNull DialectOptionHolder options, boolean jsDocSupport) {
    this(options, jsDocSupport, true);
  }

  private _JavaScriptLexer(@NotNull DialectOptionHolder options, boolean jsDocSupport, boolean tagsAllowed) {
    myOptions = options;
    myJsDocSupport = jsDocSupport;
    myTagsAllowed = tagsAllowed && hasXmlLiterals(options);
  }

  private static boolean hasXmlLiterals(@NotNull DialectOptionHolder options) {
    return options.isTSX || options.hasFeature(JSLanguageFeature.E4X);
  }

  @Override
  public void yybegin(int state) {
    myState = state;
  }

  @Override
  public int yystate() {
    return myState;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @Override
  public void reset(CharSequence buffer, int start, int end, int initialState) {
    myBuffer = buffer;
    myTokenStart = start;
    myTokenEnd = start;
    myBufferEnd = end;
    myState = initialState;
    myFrameCount = 0;
    myLastSignificantToken = null;
    myGenericAngleDepth = 0;
    myParenthesesDepth = 0;
    myConditionParentheses = 0;
    myDocCommentEnd = -1;
  }

  /**
   * Restores the nesting frames saved by {@link #getNestedBlocksCount()}.
   */
  public void clearState(int nestedBlocksCount) {
    myFrameCount = 0;
    int saved = nestedBlocksCount & 0x7;
    for (int i = 0; i < saved; i++) {
      pushFrame((nestedBlocksCount >> (3 + i * 6)) & 0x3F);
    }
  }

  /**
   * The nesting frames packed into one number: their count in the low three bits, then six bits
   * per frame, outermost first. Only the innermost frames are kept, counts above 15 are cut.
   */
  public int getNestedBlocksCount() {
    int saved = Math.min(myFrameCount, MAX_SAVED_FRAMES);
    int result = saved;
    for (int i = 0; i < saved; i++) {
      int frame = myFrames[myFrameCount - saved + i];
      int packed = frameKind(frame) | (Math.min(frameCount(frame), MAX_SAVED_COUNT) << 2);
      result |= packed << (3 + i * 6);
    }
    return result;
  }

  @Override
  @Nullable
  public IElementType advance() {
    myTokenStart = myTokenEnd;
    if (myTokenStart >= myBufferEnd) return null;

    IElementType type;
    switch (myState) {
      case STRING_TEMPLATE:
        type = lexTemplate();
        break;
      case XML_TAG_NAME_EXPECTED:
        type = lexTagName();
        break;
      case XML_TAG:
        type = lexTag();
        break;
      case XML_CONTENT:
        type = lexContent();
        break;
      case XML_ATTR_VALUE_DQ:
        type = lexAttributeValue('"');
        break;
      case XML_ATTR_VALUE_SQ:
        type = lexAttributeValue('\'');
        break;
      case TSX_GENERIC_ARGUMENTS:
        type = lexGenericArguments();
        break;
      case XML_END_TAG:
        type = lexEndTag();
        break;
      case YYINITIAL:
      case DIV_OR_GT:
        type = lexCode();
        break;
      default:
        if (myState > DOC_COMMENT_STATE_BASE && myState <= DOC_COMMENT_STATE_BASE + _JSDocLexer.TYPE) {
          type = lexDocComment();
        }
        else {
          myState = YYINITIAL;
          type = lexCode();
        }
    }
    if (type != JSTokenTypes.WHITE_SPACE && !JSTokenTypes.COMMENTS.contains(type) && !(type instanceof JSDocElementType)) {
      myLastSignificantToken = type;
    }
    return type;
  }

  // ---------------------------------------------------------------------------------------------
  // code

  private IElementType lexCode() {
    final int start = myTokenStart;
    final char c = myBuffer.charAt(start);

    if (isWhitespace(c)) {
      return token(skipWhitespace(start), JSTokenTypes.WHITE_SPACE);
    }
    if (c == '/') {
      char next = charAt(start + 1);
      if (next == '/') return token(lineEnd(start), JSTokenTypes.END_OF_LINE_COMMENT);
      if (next == '*') return lexBlockComment(start);
      if (myState == YYINITIAL && JSLexerUtil.shouldLexRegex(this, myTagsAllowed, myBuffer)) {
        return operand(regexpEnd(start), JSTokenTypes.REGEXP_LITERAL);
      }
      if (next == '=') return operator(start + 2, JSTokenTypes.DIVEQ);
      return operator(start + 1, JSTokenTypes.DIV);
    }
    if (c == '`') {
      myState = STRING_TEMPLATE;
      return token(start + 1, JSTokenTypes.BACKQUOTE);
    }
    if (c == '"' || c == '\'') {
      return operand(stringEnd(start, c), JSTokenTypes.STRING_LITERAL);
    }
    if (isDigit(c) || c == '.' && isDigit(charAt(start + 1))) {
      return operand(numberEnd(start), JSTokenTypes.NUMERIC_LITERAL);
    }
    if (isIdentifierStart(c) || c == '\\' && charAt(start + 1) == 'u') {
      return lexWord(start);
    }

    switch (c) {
      case '#':
        if (start == 0 && charAt(1) == '!') return token(lineEnd(start), JSTokenTypes.END_OF_LINE_COMMENT);
        return operator(start + 1, JSTokenTypes.SHARP);
      case '@':
        if (myOptions.isGWT) {
          int end = gwtReferenceEnd(start);
          if (end > 0) return operand(end, JSTokenTypes.GWT_FIELD_OR_METHOD);
        }
        return operator(start + 1, JSTokenTypes.AT);
      case '{':
        if (hasFlowObjectTypes() && charAt(start + 1) == '|' && charAt(start + 2) != '|') {
          return operator(start + 2, JSTokenTypes.LBRACE_OR);
        }
        if (myFrameCount > 0 && frameKind(topFrame()) != FRAME_ELEMENT) {
          setTopFrame(frameKind(topFrame()), frameCount(topFrame()) + 1);
        }
        return operator(start + 1, JSTokenTypes.LBRACE);
      case '}':
        return lexRightBrace(start);
      case '(':
        pushParenthesis();
        return operator(start + 1, JSTokenTypes.LPAR);
      case ')':
        // after the condition of "if (x)" and the like a statement starts, so "/" begins a regular
        // expression there; after any other parenthesis it divides
        if (popParenthesis()) return operator(start + 1, JSTokenTypes.RPAR);
        return operand(start + 1, JSTokenTypes.RPAR);
      case '[':
        return operator(start + 1, JSTokenTypes.LBRACKET);
      case ']':
        return operand(start + 1, JSTokenTypes.RBRACKET);
      case ';':
        return operator(start + 1, JSTokenTypes.SEMICOLON);
      case ',':
        return operator(start + 1, JSTokenTypes.COMMA);
      case '~':
        return operator(start + 1, JSTokenTypes.TILDE);
      case '.':
        if (charAt(start + 1) == '.') {
          if (charAt(start + 2) == '.') return operator(start + 3, JSTokenTypes.DOT_DOT_DOT);
          return operator(start + 2, JSTokenTypes.DOT_DOT);
        }
        if (myOptions.isECMA4 && charAt(start + 1) == '<') return operator(start + 2, JSTokenTypes.GENERIC_SIGNATURE_START);
        return operator(start + 1, JSTokenTypes.DOT);
      case ':':
        if (charAt(start + 1) == ':') return operator(start + 2, JSTokenTypes.COLON_COLON);
        return operator(start + 1, JSTokenTypes.COLON);
      case '?':
        if (charAt(start + 1) == '?') {
          if (charAt(start + 2) == '=') return operator(start + 3, JSTokenTypes.QUEST_QUEST_EQ);
          return operator(start + 2, JSTokenTypes.QUEST_QUEST);
        }
        if (charAt(start + 1) == '.' && !isDigit(charAt(start + 2))) return operator(start + 2, JSTokenTypes.ELVIS);
        return operator(start + 1, JSTokenTypes.QUEST);
      case '=':
        if (charAt(start + 1) == '=') {
          if (charAt(start + 2) == '=') return operator(start + 3, JSTokenTypes.EQEQEQ);
          return operator(start + 2, JSTokenTypes.EQEQ);
        }
        if (charAt(start + 1) == '>') return operator(start + 2, JSTokenTypes.EQGT);
        return operator(start + 1, JSTokenTypes.EQ);
      case '!':
        if (charAt(start + 1) == '=') {
          if (charAt(start + 2) == '=') return operator(start + 3, JSTokenTypes.NEQEQ);
          return operator(start + 2, JSTokenTypes.NE);
        }
        return operator(start + 1, JSTokenTypes.EXCL);
      case '<':
        return lexLessThan(start);
      case '>':
        return lexGreaterThan(start);
      case '+':
        if (charAt(start + 1) == '+') return operand(start + 2, JSTokenTypes.PLUSPLUS);
        if (charAt(start + 1) == '=') return operator(start + 2, JSTokenTypes.PLUSEQ);
        return operator(start + 1, JSTokenTypes.PLUS);
      case '-':
        if (charAt(start + 1) == '-') return operand(start + 2, JSTokenTypes.MINUSMINUS);
        if (charAt(start + 1) == '=') return operator(start + 2, JSTokenTypes.MINUSEQ);
        return operator(start + 1, JSTokenTypes.MINUS);
      case '*':
        if (charAt(start + 1) == '*') {
          if (charAt(start + 2) == '=') return operator(start + 3, JSTokenTypes.MULTMULTEQ);
          return operator(start + 2, JSTokenTypes.MULTMULT);
        }
        if (charAt(start + 1) == '=') return operator(start + 2, JSTokenTypes.MULTEQ);
        if (myOptions.isECMA4 && isAnyIdentifierPosition()) return operand(start + 1, JSTokenTypes.ANY_IDENTIFIER);
        return operator(start + 1, JSTokenTypes.MULT);
      case '%':
        if (charAt(start + 1) == '=') return operator(start + 2, JSTokenTypes.PERCEQ);
        return operator(start + 1, JSTokenTypes.PERC);
      case '&':
        if (charAt(start + 1) == '&') {
          if (charAt(start + 2) == '=') return operator(start + 3, JSTokenTypes.ANDANDEQ);
          return operator(start + 2, JSTokenTypes.ANDAND);
        }
        if (charAt(start + 1) == '=') return operator(start + 2, JSTokenTypes.ANDEQ);
        return operator(start + 1, JSTokenTypes.AND);
      case '|':
        if (charAt(start + 1) == '|') {
          if (charAt(start + 2) == '=') return operator(start + 3, JSTokenTypes.OROREQ);
          return operator(start + 2, JSTokenTypes.OROR);
        }
        if (charAt(start + 1) == '}' && hasFlowObjectTypes()) return operand(start + 2, JSTokenTypes.OR_RBRACE);
        if (charAt(start + 1) == '=') return operator(start + 2, JSTokenTypes.OREQ);
        if (charAt(start + 1) == '>') return operator(start + 2, JSTokenTypes.PIPE);
        return operator(start + 1, JSTokenTypes.OR);
      case '^':
        if (charAt(start + 1) == '=') return operator(start + 2, JSTokenTypes.XOREQ);
        return operator(start + 1, JSTokenTypes.XOR);
      default:
        return token(start + Character.charCount(Character.codePointAt(myBuffer, start)), JSTokenTypes.BAD_CHARACTER);
    }
  }

  private boolean hasFlowObjectTypes() {
    return myOptions.isFlow || myOptions.isJSX && !myOptions.isTypeScript;
  }

  private boolean isAnyIdentifierPosition() {
    return myLastSignificantToken == JSTokenTypes.COLON ||
           myLastSignificantToken == JSTokenTypes.DOT ||
           myLastSignificantToken == JSTokenTypes.COLON_COLON ||
           myLastSignificantToken == JSTokenTypes.GENERIC_SIGNATURE_START ||
           myLastSignificantToken == JSTokenTypes.LT;
  }

  private IElementType lexWord(int start) {
    int end = identifierEnd(start);
    IElementType keyword = KEYWORDS.get(myBuffer.subSequence(start, end).toString());
    if (keyword == null) return operand(end, JSTokenTypes.IDENTIFIER);
    for (IElementType type : OPERAND_EXPECTED_AFTER) {
      if (type == keyword) return operator(end, keyword);
    }
    return operand(end, keyword);
  }

  private IElementType lexRightBrace(int start) {
    if (myFrameCount > 0) {
      int frame = topFrame();
      int kind = frameKind(frame);
      if (kind != FRAME_ELEMENT) {
        if (frameCount(frame) > 0) {
          setTopFrame(kind, frameCount(frame) - 1);
        }
        else {
          popFrame();
          if (kind == FRAME_TEMPLATE) {
            myState = STRING_TEMPLATE;
            return token(start + 1, JSTokenTypes.RBRACE);
          }
          myState = kind == FRAME_SCRIPT_IN_TAG ? XML_TAG : XML_CONTENT;
          return token(start + 1, JSTokenTypes.XML_JS_SCRIPT_END);
        }
      }
    }
    return operator(start + 1, JSTokenTypes.RBRACE);
  }

  private IElementType lexLessThan(int start) {
    char next = charAt(start + 1);
    if (myState == YYINITIAL && myTagsAllowed && isTagStart(start)) {
      pushFrame(FRAME_ELEMENT);
      if (next == '>') {
        setTopFrame(FRAME_ELEMENT, 1);
        myState = XML_CONTENT;
        return token(start + 2, JSTokenTypes.XML_START_TAG_LIST);
      }
      myState = XML_TAG_NAME_EXPECTED;
      return token(start + 1, JSTokenTypes.XML_START_TAG_START);
    }
    if (myOptions.isNashorn && myState == YYINITIAL && next == '<') {
      int end = heredocEnd(start);
      if (end > 0) return operand(end, JSTokenTypes.HEREDOC_BODY);
    }
    if (next == '<') {
      if (charAt(start + 2) == '=') return operator(start + 3, JSTokenTypes.LTLTEQ);
      return operator(start + 2, JSTokenTypes.LTLT);
    }
    if (next == '=') return operator(start + 2, JSTokenTypes.LE);
    return operator(start + 1, JSTokenTypes.LT);
  }

  /**
   * In the dialects based on ECMAScript 6 a single "&gt;" is its own token, so that the closers of
   * nested type arguments stay apart; the expression parser joins them back into shifts and
   * comparisons.
   */
  private IElementType lexGreaterThan(int start) {
    if (charAt(start + 1) == '>') {
      if (charAt(start + 2) == '>') {
        if (charAt(start + 3) == '=') return operator(start + 4, JSTokenTypes.GTGTGTEQ);
        if (!myOptions.isECMA6) return operator(start + 3, JSTokenTypes.GTGTGT);
      }
      else if (charAt(start + 2) == '=') {
        return operator(start + 3, JSTokenTypes.GTGTEQ);
      }
      else if (!myOptions.isECMA6) {
        return operator(start + 2, JSTokenTypes.GTGT);
      }
    }
    else if (charAt(start + 1) == '=' && !myOptions.isECMA6) {
      return operator(start + 2, JSTokenTypes.GE);
    }
    return operator(start + 1, JSTokenTypes.GT);
  }

  /**
   * "<" where an operand may start begins a tag when a name, "&gt;" or (in E4X) a script name
   * follows; in the dialects with type parameters a short look ahead tells a tag from generics as
   * in "&lt;T&gt;(x) =&gt; x".
   */
  private boolean isTagStart(int start) {
    char next = charAt(start + 1);
    if (next == '>') return true;
    if (next == '{') return !myOptions.isJSX;
    if (!isIdentifierStart(next)) return false;
    if (!myOptions.isJSX && !myOptions.isTypeScript) return true;

    _JavaScriptLexer lookAhead = new _JavaScriptLexer(myOptions, false, false);
    lookAhead.reset(myBuffer, start + 1, myBufferEnd, YYINITIAL);
    try {
      return JSLexerUtil.shouldLexTag(myOptions.isFlow || myOptions.isJSX && !myOptions.isTypeScript, lookAhead);
    }
    catch (IOException e) {
      return true;
    }
  }

  private IElementType lexBlockComment(int start) {
    boolean doc = charAt(start + 2) == '*' && charAt(start + 3) != '/';
    int end = indexOf("*/", start + 2);
    end = end < 0 ? myBufferEnd : end + 2;
    if (!doc) return token(end, JSTokenTypes.C_STYLE_COMMENT);
    if (!myJsDocSupport) return token(end, JSTokenTypes.DOC_COMMENT);

    myDocCommentEnd = end;
    getDocLexer().reset(myBuffer, start, end, _JSDocLexer.YYINITIAL);
    return nextDocToken();
  }

  // ---------------------------------------------------------------------------------------------
  // documentation comments, when JSDoc tokens are asked for

  private _JSDocLexer getDocLexer() {
    if (myDocLexer == null) myDocLexer = new _JSDocLexer(true);
    return myDocLexer;
  }

  private IElementType lexDocComment() {
    if (myDocCommentEnd < myTokenStart) {
      int end = indexOf("*/", myTokenStart);
      myDocCommentEnd = end < 0 ? myBufferEnd : end + 2;
      getDocLexer().reset(myBuffer, myTokenStart, myDocCommentEnd, myState - DOC_COMMENT_STATE_BASE);
    }
    return nextDocToken();
  }

  private IElementType nextDocToken() {
    IElementType type = getDocLexer().advance();
    if (type == null) {
      myState = YYINITIAL;
      myDocCommentEnd = -1;
      return lexCode();
    }
    myTokenEnd = getDocLexer().getTokenEnd();
    if (type == JSDocTokenTypes.DOC_COMMENT_END || myTokenEnd >= myDocCommentEnd) {
      myState = YYINITIAL;
      myDocCommentEnd = -1;
    }
    else {
      myState = DOC_COMMENT_STATE_BASE + Math.max(getDocLexer().yystate(), _JSDocLexer.LINE_START);
    }
    return type;
  }

  // ---------------------------------------------------------------------------------------------
  // template strings

  private IElementType lexTemplate() {
    final int start = myTokenStart;
    char c = myBuffer.charAt(start);
    if (c == '`') {
      myState = DIV_OR_GT;
      return token(start + 1, JSTokenTypes.BACKQUOTE);
    }
    if (c == '$' && charAt(start + 1) == '{') {
      return token(start + 1, JSTokenTypes.DOLLAR);
    }
    if (c == '{' && start > 0 && myBuffer.charAt(start - 1) == '$') {
      pushFrame(FRAME_TEMPLATE);
      myState = YYINITIAL;
      return token(start + 1, JSTokenTypes.LBRACE);
    }
    int i = start;
    while (i < myBufferEnd) {
      char ch = myBuffer.charAt(i);
      if (ch == '`' || ch == '$' && charAt(i + 1) == '{' && i > start) break;
      i += ch == '\\' ? 2 : 1;
    }
    return token(Math.min(i, myBufferEnd), JSTokenTypes.STRING_TEMPLATE_PART);
  }

  // ---------------------------------------------------------------------------------------------
  // XML literals

  private IElementType lexTagName() {
    final int start = myTokenStart;
    char c = myBuffer.charAt(start);
    if (isWhitespace(c)) return token(skipWhitespace(start), JSTokenTypes.WHITE_SPACE);
    if (isXmlNameStart(c)) {
      myState = XML_TAG;
      return token(xmlNameEnd(start), JSTokenTypes.XML_TAG_NAME);
    }
    if (c == '{') {
      pushFrame(FRAME_SCRIPT_IN_TAG);
      myState = YYINITIAL;
      return token(start + 1, JSTokenTypes.XML_JS_SCRIPT_START);
    }
    myState = XML_TAG;
    return lexTag();
  }

  private IElementType lexTag() {
    final int start = myTokenStart;
    char c = myBuffer.charAt(start);
    if (isWhitespace(c)) return token(skipWhitespace(start), JSTokenTypes.WHITE_SPACE);
    switch (c) {
      case '/':
        if (charAt(start + 1) == '>') {
          closeEmptyElement();
          return token(start + 2, JSTokenTypes.XML_EMPTY_TAG_END);
        }
        break;
      case '>':
        enterElementContent();
        return token(start + 1, JSTokenTypes.XML_TAG_END);
      case '=':
        return token(start + 1, JSTokenTypes.XML_ATTR_EQUAL);
      case '"':
        myState = XML_ATTR_VALUE_DQ;
        return token(start + 1, JSTokenTypes.XML_ATTR_VALUE_START);
      case '\'':
        myState = XML_ATTR_VALUE_SQ;
        return token(start + 1, JSTokenTypes.XML_ATTR_VALUE_START);
      case '{':
        pushFrame(FRAME_SCRIPT_IN_TAG);
        myState = YYINITIAL;
        return token(start + 1, JSTokenTypes.XML_JS_SCRIPT_START);
      case '<':
        if (myOptions.isTSX) {
          myGenericAngleDepth = 0;
          myState = TSX_GENERIC_ARGUMENTS;
          return token(start + 1, JSTokenTypes.LT);
        }
        break;
      default:
        if (isXmlNameStart(c)) return token(xmlNameEnd(start), JSTokenTypes.XML_NAME);
    }
    return token(start + 1, JSTokenTypes.BAD_CHARACTER);
  }

  private IElementType lexAttributeValue(char quote) {
    final int start = myTokenStart;
    if (myBuffer.charAt(start) == quote) {
      myState = XML_TAG;
      return token(start + 1, JSTokenTypes.XML_ATTR_VALUE_END);
    }
    int i = start;
    while (i < myBufferEnd && myBuffer.charAt(i) != quote) i++;
    return token(i, JSTokenTypes.XML_ATTR_VALUE);
  }

  private IElementType lexContent() {
    final int start = myTokenStart;
    char c = myBuffer.charAt(start);
    if (c == '<') {
      char next = charAt(start + 1);
      if (next == '/') {
        if (charAt(start + 2) == '>') {
          closeElement();
          return token(start + 3, JSTokenTypes.XML_END_TAG_LIST);
        }
        myState = XML_END_TAG;
        return token(start + 2, JSTokenTypes.XML_END_TAG_START);
      }
      if (startsWith(start, "<!--")) {
        int end = indexOf("-->", start + 4);
        return token(end < 0 ? myBufferEnd : end + 3, JSTokenTypes.XML_STYLE_COMMENT);
      }
      if (startsWith(start, "<![CDATA[")) {
        int end = indexOf("]]>", start + 9);
        return token(end < 0 ? myBufferEnd : end + 3, JSTokenTypes.XML_TAG_CONTENT);
      }
      if (next == '?') {
        int end = indexOf("?>", start + 2);
        return token(end < 0 ? myBufferEnd : end + 2, JSTokenTypes.XML_STYLE_COMMENT);
      }
      if (next == '>') {
        setTopFrame(FRAME_ELEMENT, elementDepth() + 1);
        return token(start + 2, JSTokenTypes.XML_START_TAG_LIST);
      }
      myState = XML_TAG_NAME_EXPECTED;
      return token(start + 1, JSTokenTypes.XML_START_TAG_START);
    }
    if (c == '{') {
      pushFrame(FRAME_SCRIPT_IN_CONTENT);
      myState = YYINITIAL;
      return token(start + 1, JSTokenTypes.XML_JS_SCRIPT_START);
    }
    if (c == '&') {
      int end = entityEnd(start);
      if (end > 0) return token(end, JSTokenTypes.XML_ENTITY_REF);
    }
    if (isWhitespace(c)) return token(skipWhitespace(start), JSTokenTypes.WHITE_SPACE);

    int i = start + 1;
    while (i < myBufferEnd) {
      char ch = myBuffer.charAt(i);
      if (ch == '<' || ch == '{' || ch == '&' || ch == '\n') break;
      i++;
    }
    return token(i, JSTokenTypes.XML_TAG_CONTENT);
  }

  private IElementType lexEndTag() {
    final int start = myTokenStart;
    char c = myBuffer.charAt(start);
    if (isWhitespace(c)) return token(skipWhitespace(start), JSTokenTypes.WHITE_SPACE);
    if (isXmlNameStart(c)) return token(xmlNameEnd(start), JSTokenTypes.XML_TAG_NAME);
    if (c == '>') {
      closeElement();
      return token(start + 1, JSTokenTypes.XML_TAG_END);
    }
    myState = XML_CONTENT;
    return lexContent();
  }

  /**
   * Type arguments of a TSX tag: names come out as generic-argument script tokens and everything
   * else as code tokens, which the adapter joins per argument.
   */
  private IElementType lexGenericArguments() {
    final int start = myTokenStart;
    char c = myBuffer.charAt(start);
    if (isWhitespace(c)) return token(skipWhitespace(start), JSTokenTypes.WHITE_SPACE);
    if (c == '>') {
      if (myGenericAngleDepth == 0) {
        myState = XML_TAG;
      }
      else {
        myGenericAngleDepth--;
      }
      return token(start + 1, JSTokenTypes.GT);
    }
    if (c == '<') {
      myGenericAngleDepth++;
      return token(start + 1, JSTokenTypes.LT);
    }
    if (c == ',') return token(start + 1, JSTokenTypes.COMMA);

    myState = DIV_OR_GT;
    IElementType type = lexCode();
    myState = TSX_GENERIC_ARGUMENTS;
    if (type == JSTokenTypes.IDENTIFIER || type instanceof JSKeywordElementType) {
      return JSStubElementTypes.XML_JS_GENERIC_ARG_SCRIPT;
    }
    return type;
  }

  private void enterElementContent() {
    setTopFrame(FRAME_ELEMENT, elementDepth() + 1);
    myState = XML_CONTENT;
  }

  private void closeEmptyElement() {
    if (elementDepth() <= 0) {
      leaveXmlLiteral();
    }
    else {
      myState = XML_CONTENT;
    }
  }

  private void closeElement() {
    int depth = elementDepth() - 1;
    if (depth <= 0) {
      leaveXmlLiteral();
    }
    else {
      setTopFrame(FRAME_ELEMENT, depth);
      myState = XML_CONTENT;
    }
  }

  private void leaveXmlLiteral() {
    if (myFrameCount > 0 && frameKind(topFrame()) == FRAME_ELEMENT) popFrame();
    myState = DIV_OR_GT;
  }

  private int elementDepth() {
    if (myFrameCount == 0 || frameKind(topFrame()) != FRAME_ELEMENT) {
      pushFrame(FRAME_ELEMENT);
    }
    return frameCount(topFrame());
  }

  // ---------------------------------------------------------------------------------------------
  // frames

  private void pushFrame(int frame) {
    if (myFrameCount == myFrames.length) {
      int[] frames = new int[myFrames.length * 2];
      System.arraycopy(myFrames, 0, frames, 0, myFrameCount);
      myFrames = frames;
    }
    myFrames[myFrameCount++] = frame;
  }

  private void popFrame() {
    myFrameCount--;
  }

  private int topFrame() {
    return myFrames[myFrameCount - 1];
  }

  private void setTopFrame(int kind, int count) {
    if (myFrameCount == 0) pushFrame(kind);
    myFrames[myFrameCount - 1] = kind | (count << 2);
  }

  private static int frameKind(int frame) {
    return frame & 0x3;
  }

  private static int frameCount(int frame) {
    return frame >>> 2;
  }

  /**
   * Remembers for an opening parenthesis whether it starts the condition of a statement.
   */
  private void pushParenthesis() {
    boolean condition = myLastSignificantToken == JSTokenTypes.IF_KEYWORD ||
                        myLastSignificantToken == JSTokenTypes.WHILE_KEYWORD ||
                        myLastSignificantToken == JSTokenTypes.FOR_KEYWORD ||
                        myLastSignificantToken == JSTokenTypes.WITH_KEYWORD;
    if (myParenthesesDepth < 64) {
      if (condition) myConditionParentheses |= 1L << myParenthesesDepth;
      else myConditionParentheses &= ~(1L << myParenthesesDepth);
    }
    myParenthesesDepth++;
  }

  /**
   * True when the closing parenthesis ends the condition of a statement.
   */
  private boolean popParenthesis() {
    if (myParenthesesDepth == 0) return false;
    myParenthesesDepth--;
    return myParenthesesDepth < 64 && (myConditionParentheses & (1L << myParenthesesDepth)) != 0;
  }

  // ---------------------------------------------------------------------------------------------
  // scanning helpers

  private IElementType token(int end, IElementType type) {
    myTokenEnd = Math.min(end, myBufferEnd);
    return type;
  }

  /**
   * A token after which an operand is expected.
   */
  private IElementType operator(int end, IElementType type) {
    if (myState == DIV_OR_GT) myState = YYINITIAL;
    return token(end, type);
  }

  /**
   * A token that ends an operand.
   */
  private IElementType operand(int end, IElementType type) {
    if (myState == YYINITIAL) myState = DIV_OR_GT;
    return token(end, type);
  }

  private char charAt(int offset) {
    return offset < myBufferEnd ? myBuffer.charAt(offset) : 0;
  }

  private boolean startsWith(int offset, String prefix) {
    if (offset + prefix.length() > myBufferEnd) return false;
    for (int i = 0; i < prefix.length(); i++) {
      if (myBuffer.charAt(offset + i) != prefix.charAt(i)) return false;
    }
    return true;
  }

  private int indexOf(String text, int from) {
    for (int i = from; i + text.length() <= myBufferEnd; i++) {
      if (startsWith(i, text)) return i;
    }
    return -1;
  }

  private int skipWhitespace(int offset) {
    while (offset < myBufferEnd && isWhitespace(myBuffer.charAt(offset))) offset++;
    return offset;
  }

  private int lineEnd(int offset) {
    while (offset < myBufferEnd && !isLineBreak(myBuffer.charAt(offset))) offset++;
    return offset;
  }

  private int identifierEnd(int offset) {
    int i = offset;
    while (i < myBufferEnd) {
      char c = myBuffer.charAt(i);
      if (c == '\\' && charAt(i + 1) == 'u') {
        // a unicode escape: four hex digits, or hex digits in braces
        if (charAt(i + 2) == '{') {
          int close = i + 3;
          while (close < myBufferEnd && Character.digit(myBuffer.charAt(close), 16) >= 0) close++;
          i = charAt(close) == '}' ? close + 1 : close;
        }
        else {
          i += 6;
        }
      }
      else if (i == offset ? isIdentifierStart(c) : isIdentifierPart(c)) {
        i++;
      }
      else {
        break;
      }
    }
    return Math.min(Math.max(i, offset + 1), myBufferEnd);
  }

  /**
   * A string runs to its closing quote; an escaped line break continues it, an unescaped one ends
   * an unterminated string.
   */
  private int stringEnd(int start, char quote) {
    int i = start + 1;
    while (i < myBufferEnd) {
      char c = myBuffer.charAt(i);
      if (c == quote) return i + 1;
      if (c == '\\') {
        i += charAt(i + 1) == '\r' && charAt(i + 2) == '\n' ? 3 : 2;
        continue;
      }
      if (isLineBreak(c)) return i;
      i++;
    }
    return myBufferEnd;
  }

  private int numberEnd(int start) {
    int i = start;
    char c = myBuffer.charAt(i);
    if (c == '0') {
      char radix = Character.toLowerCase(charAt(i + 1));
      if (radix == 'x' || radix == 'o' || radix == 'b') {
        i += 2;
        while (i < myBufferEnd && (Character.digit(myBuffer.charAt(i), 16) >= 0 || myBuffer.charAt(i) == '_')) i++;
        if (charAt(i) == 'n') i++;
        return i;
      }
    }
    boolean fraction = false;
    while (i < myBufferEnd && (isDigit(myBuffer.charAt(i)) || myBuffer.charAt(i) == '_')) i++;
    if (charAt(i) == '.' && charAt(i + 1) != '.') {
      fraction = true;
      i++;
      while (i < myBufferEnd && (isDigit(myBuffer.charAt(i)) || myBuffer.charAt(i) == '_')) i++;
    }
    char e = charAt(i);
    if ((e == 'e' || e == 'E') &&
        (isDigit(charAt(i + 1)) || (charAt(i + 1) == '+' || charAt(i + 1) == '-') && isDigit(charAt(i + 2)))) {
      fraction = true;
      i += 2;
      while (i < myBufferEnd && isDigit(myBuffer.charAt(i))) i++;
    }
    if (!fraction && charAt(i) == 'n') i++;
    return i;
  }

  /**
   * A regular expression runs to the closing slash outside a character class, then takes its
   * flags; a line break ends an unterminated one.
   */
  private int regexpEnd(int start) {
    int i = start + 1;
    boolean inClass = false;
    while (i < myBufferEnd) {
      char c = myBuffer.charAt(i);
      if (isLineBreak(c)) return i;
      if (c == '\\') {
        i += isLineBreak(charAt(i + 1)) ? 1 : 2;
        continue;
      }
      if (c == '[') inClass = true;
      else if (c == ']') inClass = false;
      else if (c == '/' && !inClass) {
        i++;
        while (i < myBufferEnd && isIdentifierPart(myBuffer.charAt(i))) i++;
        return i;
      }
      i++;
    }
    return myBufferEnd;
  }

  /**
   * "@pkg.Class::member" with an optional signature in parentheses; -1 when the text is no such
   * reference.
   */
  private int gwtReferenceEnd(int start) {
    int i = start + 1;
    while (i < myBufferEnd && (isIdentifierPart(myBuffer.charAt(i)) || myBuffer.charAt(i) == '.' ||
                               myBuffer.charAt(i) == '[' || myBuffer.charAt(i) == ']')) {
      i++;
    }
    if (i == start + 1 || !startsWith(i, "::")) return -1;
    i += 2;
    int nameStart = i;
    while (i < myBufferEnd && isIdentifierPart(myBuffer.charAt(i))) i++;
    if (i == nameStart) return -1;
    if (charAt(i) == '(') {
      int close = indexOf(")", i);
      if (close > 0 && lineEnd(i) > close) i = close + 1;
    }
    return i;
  }

  /**
   * A Nashorn here-document "&lt;&lt;EOF", with the marker alone on its line, up to the line that
   * holds the marker again; -1 when the text does not start one.
   */
  private int heredocEnd(int start) {
    int markerStart = start + 2;
    int markerEnd = markerStart;
    while (markerEnd < myBufferEnd && isIdentifierPart(myBuffer.charAt(markerEnd))) markerEnd++;
    if (markerEnd == markerStart) return -1;
    int lineEnd = lineEnd(markerEnd);
    for (int i = markerEnd; i < lineEnd; i++) {
      if (!isWhitespace(myBuffer.charAt(i))) return -1;
    }
    String marker = myBuffer.subSequence(markerStart, markerEnd).toString();
    int line = lineEnd;
    while (line < myBufferEnd) {
      int lineStart = skipWhitespace(line);
      int end = lineEnd(lineStart);
      if (end - lineStart >= marker.length() && startsWith(lineStart, marker) &&
          myBuffer.subSequence(lineStart + marker.length(), end).toString().trim().isEmpty()) {
        return lineStart + marker.length();
      }
      line = end;
      if (line < myBufferEnd) line++;
      if (line == end) break;
    }
    return myBufferEnd;
  }

  private int entityEnd(int start) {
    int i = start + 1;
    if (charAt(i) == '#') {
      i++;
      if (charAt(i) == 'x' || charAt(i) == 'X') i++;
      int digits = i;
      while (i < myBufferEnd && Character.digit(myBuffer.charAt(i), 16) >= 0) i++;
      if (i == digits) return -1;
    }
    else {
      int name = i;
      while (i < myBufferEnd && Character.isLetterOrDigit(myBuffer.charAt(i))) i++;
      if (i == name) return -1;
    }
    return charAt(i) == ';' ? i + 1 : -1;
  }

  private int xmlNameEnd(int start) {
    int i = start + 1;
    while (i < myBufferEnd && isXmlNamePart(myBuffer.charAt(i))) i++;
    return i;
  }

  private static boolean isXmlNameStart(char c) {
    return isIdentifierStart(c) || c == ':';
  }

  private static boolean isXmlNamePart(char c) {
    return isIdentifierPart(c) || c == '-' || c == ':' || c == '.';
  }

  private static boolean isWhitespace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\u000B' || c == '\u00A0' || c == '\uFEFF' ||
           c == '\u2028' || c == '\u2029' || Character.getType(c) == Character.SPACE_SEPARATOR;
  }

  private static boolean isLineBreak(char c) {
    return c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029';
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  private static boolean isIdentifierStart(char c) {
    return c == '$' || c == '_' || Character.isJavaIdentifierStart(c) && !Character.isIdentifierIgnorable(c);
  }

  private static boolean isIdentifierPart(char c) {
    return c == '$' || c == '_' || c == '\u200C' || c == '\u200D' ||
           Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c);
  }
}
