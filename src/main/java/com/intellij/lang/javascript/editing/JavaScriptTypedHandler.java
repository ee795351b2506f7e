/*
 * Reacts to typing in JavaScript editors. It opens completion or parameter info for a few trigger
 * characters, pairs and overtypes generic angle brackets in code and in JSDoc, and pairs or
 * overtypes braces inside Flex MXML attribute values. It also reindents lines that start with ',',
 * ':' or '.', and turns '$' into `${}` interpolation inside template strings. The IDE calls
 * beforeCharTyped before the character is inserted and charTyped after it. myJavaScriptLTTyped
 * carries the '<' decision from the first call to the second, so that order is required.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.codeInsight.editorActions.TypedHandlerUtil;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSDocElementType;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.editor.JSEditorOptions;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.html.HtmlFileImpl;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlText;
import com.intellij.util.text.CharArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptTypedHandler extends TypedHandlerDelegate {
  /**
   * Set by beforeCharTyped when a typed '<' should get a closing '>', and cleared by the next
   * charTyped call. It is instance state, so it only links the two callbacks for the same
   * keystroke.
   */
  private boolean myJavaScriptLTTyped;
  /**
   * Stop tokens handed to the TypedHandlerUtil generic-bracket helpers for ordinary JavaScript
   * code.
   */
  public static final TokenSet INVALID_INSIDE_REFERENCE =
    TokenSet.create(JSTokenTypes.SEMICOLON, JSTokenTypes.LBRACE, JSTokenTypes.RBRACE);

  /**
   * JSDoc counterpart of INVALID_INSIDE_REFERENCE; only the comment end token is given.
   */
  public static final TokenSet INVALID_INSIDE_JSDOC_GENERIC =
    TokenSet.create(JSDocTokenTypes.DOC_COMMENT_END);

  /**
   * Filters characters first, then resolves which file and editor the caret is really in. For MXML
   * it switches to the injected JavaScript fragment at the caret; any other XML file is ignored.
   * It returns early when lexer context rules the popup out, and otherwise delegates the decision
   * to checkAutoPopupByChar.
   */
  @NotNull
  @Override
  public Result checkAutoPopup(final char charTyped, @NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {
    if (!charOfInterest(charTyped)) {
      return Result.CONTINUE;
    }

    PsiFile fileAtCaret = file;
    Editor editorAtCaret = editor;
    if (fileAtCaret instanceof XmlFile) {
      if (!JavaScriptSupportLoader.isFlexMxmFile(fileAtCaret)) {
        return Result.CONTINUE;
      }
      final int offset = editorAtCaret.getCaretModel().getOffset();

      // The injected PSI lookup below does not commit by itself, so the host document is committed
      // first to make the injected fragment current.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      final PsiFile injected = InjectedLanguageUtil.findInjectedPsiNoCommit(fileAtCaret, offset);
      if (injected == null) return Result.CONTINUE;
      editorAtCaret = InjectedLanguageUtil.getEditorForInjectedLanguageNoCommit(editorAtCaret, fileAtCaret, offset);
      fileAtCaret = injected;
    }

    if (!(fileAtCaret instanceof JSFile)) return Result.CONTINUE;

    final int offset = editorAtCaret.getCaretModel().getOffset();
    if (isNotApplicableByLexer(charTyped, editorAtCaret, offset)) {
      return Result.CONTINUE;
    }

    if (fileAtCaret.getContext() == null) { // user code
      // injected files are not committed here
      PsiDocumentManager.getInstance(project).commitDocument(editorAtCaret.getDocument());
    }

    return checkAutoPopupByChar(charTyped, project, editorAtCaret, fileAtCaret, offset);
  }

  /**
   * The caret offset is the position before the typed character is inserted. '/' inside an import
   * or require string opens completion. ' ' or ',' inside an argument list opens parameter info,
   * and a ',' elsewhere stops without any popup. Comments, literals, conditionals and switch
   * statements suppress the popup. Any character that gets past these checks opens member
   * completion.
   */
  @NotNull
  private static Result checkAutoPopupByChar(final char charTyped, @NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile fileAtCaret, final int offset) {
    final AutoPopupController autoPopupController = AutoPopupController.getInstance(project);

    PsiElement elementAt = fileAtCaret.findElementAt(offset);
    if (charTyped == '/') {
      if (elementAt instanceof LeafPsiElement && ((LeafPsiElement)elementAt).getElementType() == JSTokenTypes.STRING_LITERAL) {
        // The string token's parent is the literal expression, which is what isImportOrRequireCall
        // expects.
        elementAt = elementAt.getParent();
        if (isImportOrRequireCall(elementAt)) {
          autoPopupController.autoPopupMemberLookup(editor, null);
          return Result.STOP;
        }
      }
      return Result.CONTINUE;
    }
    else if (charTyped == ' ' || charTyped == ',') {
      if (elementAt != null && elementAt.getParent() instanceof JSArgumentList) {
        autoPopupController.autoPopupParameterInfo(editor, null);
        return Result.STOP;
      }

      if (charTyped == ',') {
        return Result.STOP;
      }
    }

    if (elementAt != null) {
      if (PsiTreeUtil.getNonStrictParentOfType(elementAt, PsiComment.class, JSLiteralExpression.class, JSConditionalExpression.class) != null ||
          elementAt.getParent() instanceof JSSwitchStatement) {
        return Result.CONTINUE;
      }

      // Stepping back from whitespace makes "a ? b |" resolve to the leaf `b`, so the conditional
      // check below still sees the enclosing conditional expression.
      if (elementAt instanceof PsiWhiteSpace) {
        elementAt = PsiTreeUtil.prevLeaf(elementAt);
      }

      if(elementAt == null || PsiTreeUtil.getNonStrictParentOfType(elementAt,JSConditionalExpression.class) != null) {
        return Result.CONTINUE;
      }
    }

    // '<' only triggers completion right after a dot: "foo.<" continues to the popup, while "a <"
    // returns CONTINUE. The range check protects the charAt(offset - 1) lookup.
    if (charTyped == '<') {
      final Document document = editor.getDocument();
      if (offset > 0 && offset <= document.getTextLength()) {
        if (document.getCharsSequence().charAt(offset - 1) != '.') {
          return Result.CONTINUE;
        }
      }
    }

    autoPopupController.autoPopupMemberLookup(editor, null);
    return Result.STOP;
  }

  /**
   * True for ES6 import and from clauses directly. A plain literal counts only when its
   * grandparent is a require call, following the chain literal, argument list, call, as in
   * `require('./x')`.
   */
  private static boolean isImportOrRequireCall(@Nullable PsiElement element) {
    if (element instanceof ES6FromClause || element instanceof ES6ImportDeclaration) {
      return true;
    }
    if (!(element instanceof JSLiteralExpression)) {
      return false;
    }
    final PsiElement parent = element.getParent();
    if (parent == null) {
      return false;
    }
    final PsiElement callCandidate = parent.getParent();
    return callCandidate instanceof JSCallExpression && ((JSCallExpression) callCandidate).isRequireCall();
  }

  /**
   * Returns true when the text before the caret rules out a popup. A space only counts after
   * "new", ':' or ','. For example, "new |" passes and "x |" is rejected. With offset 3 or less
   * the space check is skipped. The token check then rejects comments, JSDoc, string escapes and
   * strings; strings are still allowed for '/' so that path completion works.
   */
  private static boolean isNotApplicableByLexer(final char charTyped, final Editor editor, final int offset) {
    if (charTyped == ' ') {
      final Document document = editor.getDocument();
      final CharSequence sequence = document.getCharsSequence();
      if (offset > 3 && offset <= document.getTextLength()) {
        if ((sequence.charAt(offset - 1) != 'w' || sequence.charAt(offset - 2) != 'e' || sequence.charAt(offset - 3) != 'n') &&
            sequence.charAt(offset - 1) != ':' && sequence.charAt(offset - 1) != ',') {
          return true;
        }
      }
    }

    // With nothing before the caret there is no token to inspect, and offset - 1 below would be
    // negative.
    if (offset == 0) return true;

    final HighlighterIterator iterator = createHighlighterIterator(editor, offset - 1);


    final IElementType elementType = iterator.getTokenType();

    if (JSTokenTypes.COMMENTS.contains(elementType) ||
        elementType instanceof JSDocElementType ||
        StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(elementType) ||
        JSTokenTypes.STRING_LITERALS.contains(elementType) && charTyped != '/'
      ) {
      return true;
    }

    return false;
  }

  /**
   * Only these characters can open a popup; checkAutoPopup ignores every other character at once.
   */
  private static boolean charOfInterest(final char charTyped) {
    return charTyped == '<' || charTyped == ' ' || charTyped == ',' || charTyped == '.' || charTyped == '/' || charTyped == '#';
  }

  /**
   * Runs before insertion. It records whether '<' will need a closing '>' and lets handleGenericGT
   * overtype a typed '>'. In MXML attribute values it steps over an existing '}'. For '.' it opens
   * member completion while still falling through to default handling.
   */
  @NotNull
  public Result beforeCharTyped(final char charTyped,
                                @NotNull final Project project,
                                @NotNull final Editor editor,
                                @NotNull final PsiFile file,
                                @NotNull final FileType fileType) {
    // HTML files and the "insert pair bracket" setting both turn pairing off before the dialect is
    // looked up.
    myJavaScriptLTTyped = '<' == charTyped &&
                          !(file instanceof HtmlFileImpl) &&
                          CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET;

    if (myJavaScriptLTTyped) {
      final DialectOptionHolder holder = DialectDetector.dialectOfElement(file);

      // Pairing also needs a dialect that supports generics, and the caret must follow an
      // identifier or a dot, as in "List<".
      myJavaScriptLTTyped = holder != null && holder.hasFeature(JSLanguageFeature.GENERICS) &&
                            TypedHandlerUtil.isAfterClassLikeIdentifierOrDot(
                              editor.getCaretModel().getOffset(), editor, JSTokenTypes.DOT, JSTokenTypes.IDENTIFIER, false
                            );
    }

    if ('>' == charTyped &&
        !(file instanceof HtmlFileImpl) &&
        CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET) {
      final DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
      if (holder != null &&
          holder.hasFeature(JSLanguageFeature.GENERICS) &&
          TypedHandlerUtil.handleGenericGT(editor, JSTokenTypes.LT, JSTokenTypes.GT, INVALID_INSIDE_REFERENCE)
        ) {
        return Result.STOP;
      }
    }

    if (charTyped == '}' && JavaScriptSupportLoader.isFlexMxmFile(file)) {
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      final int offset = editor.getCaretModel().getOffset();
      final PsiElement element = file.findElementAt(offset);
      final PsiElement xmlAttributeValue = PsiTreeUtil.getNonStrictParentOfType(element, XmlAttributeValue.class, XmlText.class);

      // The typed '}' is not inserted; the caret just moves past the '}' that is already at the
      // caret inside the attribute value or XML text.
      if (xmlAttributeValue != null &&
          editor.getDocument().getCharsSequence().charAt(offset) == '}'
      ) {
        editor.getCaretModel().moveToOffset(offset + 1);
        return Result.STOP;
      }
    }

    if (charTyped == '.') {
      final int offset = editor.getCaretModel().getOffset();
      // Uses the element at the caret, or the one before it when the caret is at the end of the
      // document; an empty document gives null.
      final PsiElement target = offset < editor.getDocument().getTextLength() ? file.findElementAt(offset) :
                                offset > 0 ? file.findElementAt(offset - 1) :
                                null;

      if (target != null &&
          target.getParent().getLanguage().isKindOf(JavascriptLanguage.INSTANCE) &&
          !isNotApplicableByLexer(charTyped, editor, offset)) {
        AutoPopupController.getInstance(project).autoPopupMemberLookup(editor,  null);
      }
    }

    return super.beforeCharTyped(charTyped, project, editor, file, fileType);
  }

  /**
   * Runs after insertion, so the caret sits after the typed character. Generic and JSDoc '<'
   * pairing comes first, then MXML brace pairing. The JavaScript-only cases (reindenting and '$'
   * interpolation) apply only when the caret is in a JavaScript dialect.
   */
  @NotNull
  public Result charTyped(final char c, @NotNull Project project, @NotNull final Editor editor, @NotNull PsiFile file) {
    if (myJavaScriptLTTyped) {
      // Cleared before use so that a stale true cannot affect a later keystroke.
      myJavaScriptLTTyped = false;
      TypedHandlerUtil.handleAfterGenericLT(editor, JSTokenTypes.LT, JSTokenTypes.GT, INVALID_INSIDE_REFERENCE);
      return Result.STOP;
    }
    if (c == '<' && CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET) {
      HighlighterIterator iterator = ((EditorEx)editor).getHighlighter().createIterator(editor.getCaretModel().getOffset());
      // The iterator starts at the caret, after the new '<'; retreating moves it onto the token
      // just typed.
      iterator.retreat();
      if (!iterator.atEnd() && iterator.getTokenType() == JSDocTokenTypes.DOC_LT) {
        TypedHandlerUtil.handleAfterGenericLT(editor, JSDocTokenTypes.DOC_LT, JSDocTokenTypes.DOC_GT, INVALID_INSIDE_JSDOC_GENERIC);
        return Result.STOP;
      }
    }

    if (c == '{' && JavaScriptSupportLoader.isFlexMxmFile(file)) {
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      final int offset = editor.getCaretModel().getOffset();
      final PsiElement element = file.findElementAt(offset);
      final PsiElement xmlAttributeValue = PsiTreeUtil.getParentOfType(element, XmlAttributeValue.class, XmlText.class);

      if (xmlAttributeValue != null) {
        // The text already includes the typed '{'. For `"{"` the counts are 1 and 0, and for
        // `"{x}{"` they are 2 and 1; both lead to a '}' being inserted at the caret. insertString
        // leaves the caret in front of the '}'.
        final String text = StringUtil.stripQuotesAroundValue(xmlAttributeValue.getText());
        int leftOpenCount = 0;
        int rightOpenCount = 0;
        for(int i = 0; i < text.length(); ++i) {
          final char ch = text.charAt(i);
          if (ch == '{') {
            ++leftOpenCount;
          } else if (ch == '}') {
            ++rightOpenCount;
          }
        }

        if (leftOpenCount == rightOpenCount + 1) {
          editor.getDocument().insertString(offset, "}");
          return Result.STOP;
        }
      }
    }

    if (!isJSDialectAtCaret(editor, file)) {
      return super.charTyped(c, project, editor, file);
    }

    // Commit makes the PSI include the typed character, so offset - 1 finds its token. Variable
    // statements and reference expressions are measured from the character before that token, and
    // case clauses from the character before the clause. The line is reindented only when just
    // spaces or tabs separate that point from the line start. For example, "\n    .then" is
    // reindented when '.' is typed.
    if (c == ',' ||
        c == ':' ||
        c == '.' && isIndentChainedCalls(file)) {
      final int offset = editor.getCaretModel().getOffset();

      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

      final PsiElement referenceExpression = file.findElementAt(offset - 1);
      final PsiElement parentExpression = referenceExpression != null ? referenceExpression.getParent() : null;
      if (parentExpression == null) {
        return super.charTyped(c, project, editor, file);
      }

      int indentPosition = -1;
      final IElementType elementType = parentExpression.getNode().getElementType();
      if (JSElementTypes.VAR_STATEMENTS.contains(elementType) ||
          elementType == JSElementTypes.REFERENCE_EXPRESSION) {
        indentPosition = referenceExpression.getTextOffset() - 1;
      }
      else if (JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(elementType)) {
        indentPosition = parentExpression.getTextOffset() - 1;
      }

      if (indentPosition >= 0) {
        if (isAfterLineStart(indentPosition, editor.getDocument())) {
          CodeStyleManager.getInstance(project).adjustLineIndent(file, indentPosition);
          return Result.STOP;
        }
      }
    }
    else if (
      c == '$' &&
      JSEditorOptions.getInstance().START_STRING_INTERPOLATION_ON_TYPING
      ) {
      final int offset = editor.getCaretModel().getOffset();
      final HighlighterIterator iterator = createHighlighterIterator(editor, offset - 1);
      final IElementType token = iterator.getTokenType();

      if (token == JSTokenTypes.STRING_TEMPLATE_PART) {
        EditorModificationUtil.insertStringAtCaret(editor, "{}");
        editor.getCaretModel().moveCaretRelatively(-1, 0, false, false, true);
        return Result.STOP;
      }
    }

    return super.charTyped(c, project, editor, file);
  }

  /**
   * Typing '$' over a selection that lies within one template string part wraps it, so selecting
   * `name` gives `${name}`. If the caret was at the selection start, it is moved back by the
   * inserted length so that it stays in front.
   */
  @NotNull
  @Override
  public Result beforeSelectionRemoved(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    final int selStart = editor.getSelectionModel().getSelectionStart();
    final int selEnd = editor.getSelectionModel().getSelectionEnd();

    if (
      c == '$' &&
      JSEditorOptions.getInstance().START_STRING_INTERPOLATION_ON_TYPING &&
      editor.getSelectionModel().hasSelection() &&
      isJSDialectAtOffset(file, selEnd)
    ) {
      final boolean caretBefore = editor.getCaretModel().getOffset() <= selStart;

      final HighlighterIterator iterator = createHighlighterIterator(editor, selStart);

      // getEnd() >= selEnd checks that the selection does not extend past the template part token
      // where it starts.
      if (iterator.getTokenType() == JSTokenTypes.STRING_TEMPLATE_PART &&
          iterator.getEnd() >= selEnd) {
        final String str = "${" + editor.getSelectionModel().getSelectedText() + "}";
        EditorModificationUtil.insertStringAtCaret(editor, str);
        if (caretBefore) {
          editor.getCaretModel().moveCaretRelatively(-str.length(), 0, false, false, true);
        }
        return Result.STOP;
      }
    }

    return super.beforeSelectionRemoved(c, project, editor, file);
  }

  /**
   * The cast assumes the editor is an EditorEx; the assert documents that the highlighter always
   * returns an iterator.
   */
  @NotNull
  private static HighlighterIterator createHighlighterIterator(@NotNull final Editor editor, final int offset) {
    final HighlighterIterator result = ((EditorEx)editor).getHighlighter().createIterator(offset);
    assert result != null;
    return result;
  }

  private static boolean isJSDialectAtCaret(@NotNull final Editor editor,
                                            @NotNull final PsiFile file) {
    final int offset = editor.getCaretModel().getOffset();

    return isJSDialectAtOffset(file, offset);
  }

  /**
   * Same element choice as in beforeCharTyped: the element at the offset, or the one before at the
   * end of the file. An empty file is not treated as JavaScript. Plain JavaScript and any
   * JSLanguageDialect both count.
   */
  private static boolean isJSDialectAtOffset(@NotNull final PsiFile file,
                                             final int offset) {
    final PsiElement target = offset < file.getTextLength() ? file.findElementAt(offset) :
                              offset > 0 ? file.findElementAt(offset - 1) :
                              null;
    if (target == null) return false;

    Language language = PsiUtilCore.findLanguageFromElement(target);
    return language == JavascriptLanguage.INSTANCE || (language instanceof JSLanguageDialect);
  }

  /**
   * Reads the JavaScript code style flag that decides whether a typed '.' triggers reindenting in
   * charTyped.
   */
  private static boolean isIndentChainedCalls(@NotNull final PsiFile file) {
    return CodeStyle.getCustomSettings(file, JSCodeStyleSettings.class)
      .INDENT_CHAINED_CALLS;
  }

  /**
   * shiftBackward steps back over spaces and tabs from indentPosition. The result is true when the
   * first other character it reaches is a newline, meaning only indentation comes before that
   * point on its line.
   */
  private static boolean isAfterLineStart(final int indentPosition, @NotNull final Document document) {
    final int nonWsOffset = CharArrayUtil.shiftBackward(document.getCharsSequence(), indentPosition, " \t");
    return document.getCharsSequence().charAt(nonWsOffset) == '\n';
  }
}
