/*
 * Handles Enter pressed inside a JavaScript string literal before the default handler runs. It
 * acts only for JS dialects that have a JSQuoteHandler and a literal token starting before the
 * caret. A single-line literal is split by a generic string-literal handler that joins the pieces
 * with "+". A literal that already spans lines instead gets a backslash line continuation inserted
 * at the caret, with the caret offset and advance written back through the Ref arguments.
 */
package com.intellij.javascript;

import com.intellij.codeInsight.editorActions.EnterHandler;
import com.intellij.codeInsight.editorActions.JavaLikeQuoteHandler;
import com.intellij.codeInsight.editorActions.QuoteHandler;
import com.intellij.codeInsight.editorActions.TypedHandler;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegateAdapter;
import com.intellij.codeInsight.editorActions.enter.EnterInStringLiteralHandler;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.editing.JSQuoteHandler;
import com.intellij.lexer.StringLiteralLexer;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class JSEnterInStringLiteralHandler extends EnterHandlerDelegateAdapter {

  @Override
  public Result preprocessEnter(@NotNull PsiFile file, @NotNull Editor editor, @NotNull Ref<Integer> caretOffsetRef, @NotNull Ref<Integer> caretAdvanceRef,
                                @NotNull DataContext dataContext, EditorActionHandler originalHandler) {

    Language language = EnterHandler.getLanguage(dataContext);
    if (!(language instanceof JSLanguageDialect)) return Result.Continue;
    int caretOffset = caretOffsetRef.get();
    int caretAdvance = caretAdvanceRef.get();

    PsiElement element = file.findElementAt(caretOffset);
    // Because the token must start strictly before the caret, Enter just before the opening quote
    // is left to the default handler.
    if (element == null || element.getTextOffset() >= caretOffset) return Result.Continue;
    Document document = editor.getDocument();
    CharSequence text = document.getText();
    ASTNode token = element.getNode();
    PsiFile containingFile = element.getContainingFile();
    QuoteHandler quoteHandler = TypedHandler.getQuoteHandler(containingFile, editor);
    final JSQuoteHandler jsQuoteHandler =
      quoteHandler instanceof JSQuoteHandler ? (JSQuoteHandler)quoteHandler : null;
    if (jsQuoteHandler == null) return Result.Continue;

    IElementType type = token.getElementType();

    if (!JSTokenTypes.LITERALS.contains(type)) return Result.Continue;
    final TextRange range = token.getTextRange();

    String tokenText = token.getText();
    // With the caret between a backslash and a quote character, the escaped quote is left whole
    // and the default handler runs.
    if (caretOffset >= 1 && caretOffset < text.length() && text.charAt(caretOffset - 1) == '\\') {
      final char charAtCaret = text.charAt(caretOffset);
      if (charAtCaret == '"' || charAtCaret == '\'') return Result.Continue;
    }

    // A literal with no newline is passed to EnterInStringLiteralHandler with a quote handler that
    // treats STRING_LITERALS as concatenatable and "+" as the operator. The literal can then be
    // split into two parts joined with +.
    if (tokenText.indexOf('\n') == -1) {
      return new EnterInStringLiteralHandler() {
        protected JavaLikeQuoteHandler getJavaLikeQuoteHandler(@NotNull Editor editor, @NotNull PsiElement psiAtOffset) {
          return new JSQuoteHandler() {
            public TokenSet getConcatenatableStringTokenTypes() {
              return JSTokenTypes.STRING_LITERALS;
            }

            public String getStringConcatenationOperatorRepresentation() {
              return "+";
            }
          };
        }
      }.preprocessEnter(file, editor, caretOffsetRef, caretAdvanceRef, dataContext, originalHandler);
    }

    // For a multi-line literal, the first character is taken as the delimiter for the escape-aware
    // lexer.
    char quote = tokenText.charAt(0);

    final StringLiteralLexer lexer = new StringLiteralLexer(quote, type);

    lexer.start(text, range.getStartOffset(), range.getEndOffset());
    // The loop walks the literal's lexer tokens. If the caret falls strictly inside an escape
    // sequence such as \n, it moves to that escape's end so the backslash is not inserted in the
    // middle of the escape.
    while (true) {
      if (lexer.getTokenType() == null) break;
      if (lexer.getTokenStart() < caretOffset && caretOffset < lexer.getTokenEnd()) {
        if (StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(lexer.getTokenType())) {
          caretOffset = lexer.getTokenEnd();
        }
        break;
      }
      lexer.advance();
    }

    // If the caret sits on an existing newline, the backslash ends that line and the caret
    // advances one position afterwards. Otherwise the offset moves past the inserted backslash so
    // the new line break comes after it.
    boolean atNewLine = document.getCharsSequence().charAt(caretOffset) == '\n';
    document.insertString(caretOffset, "\\");
    if (atNewLine) {
      caretAdvance = 1;
    }
    else {
      caretOffset++;
    }

    caretOffsetRef.set(caretOffset);
    caretAdvanceRef.set(caretAdvance);
    // DefaultForceIndent lets the normal Enter action insert the line break with indentation
    // forced.
    return Result.DefaultForceIndent;
  }
}
