/*
 * Rewrites text copied out of or pasted into a JavaScript string literal so that its escapes stay
 * correct, but only while the escape-pasted-text editor option is on. Both hooks first find one
 * quoted literal whose string content holds the whole selection or the caret. Copy then unescapes
 * the selected source, and paste escapes the incoming text to suit the literal's kind. Paste first
 * tries keeping text that already forms a quoted + concatenation, then escaping the raw clipboard
 * text, and otherwise escapes line by line, joining lines with a continuation or a concatenation
 * tail.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.editorActions.CopyPastePreProcessor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.editor.JSEditorOptions;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.LineTokenizer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringLiteralCopyPasteProcessor implements CopyPastePreProcessor {
  @Nullable
  @Override
  public String preprocessOnCopy(final PsiFile file, final int[] startOffsets, final int[] endOffsets, final String text) {
    if (!JSEditorOptions.getInstance().ESCAPE_PASTED_TEXT) return null;

    // Only a single-range selection in a physical file is handled; multiple carets or in-memory
    // files return null and the copied text is not rewritten.
    if (!file.isPhysical() || startOffsets.length > 1 || endOffsets.length > 1) return null;

    final int start = startOffsets[0];
    final int end = endOffsets[0];

    final JSLiteralExpression literalExpression = getSingleElementFromSelectionOrNull(file, start, end);
    if (literalExpression == null) return null;

    // Reached only when both ends of the selection sit inside the string content of the same
    // literal.
    return JSStringUtil.unescapeSimpleStringChars(text);
  }

  @NotNull
  @Override
  public String preprocessOnPaste(final Project project, final PsiFile file, final Editor editor, final String text, final RawText rawText) {
    if (!JSEditorOptions.getInstance().ESCAPE_PASTED_TEXT) return text;

    if (!file.isPhysical()) return text;

    // With no selection, start and end are both the caret offset, so this checks that the caret is
    // inside a literal.
    final SelectionModel selectionModel = editor.getSelectionModel();
    final int start = selectionModel.getSelectionStart();
    final int end = selectionModel.getSelectionEnd();

    JSLiteralExpression literalExpression = getSingleElementFromSelectionOrNull(file, start, end);
    if (literalExpression == null) return text;

    return getPastedText(text, literalExpression, rawText);
  }

  @NotNull
  private static String getPastedText(final String text, @NotNull final JSLiteralExpression literalExpression, final RawText rawText) {
    String existingLiteralText = literalExpression.getText();

    boolean isTemplateStringLiteral = literalExpression instanceof JSStringTemplateExpression;

    // A backslash-newline in the target literal means it already uses line continuations, so
    // pasted lines are joined the same way below; templates never take this path.
    final boolean slashEscapedDestination = !isTemplateStringLiteral && existingLiteralText.contains("\\\n");
    // When true, real newlines in the pasted text are kept rather than escaped; raw clipboard text
    // that contains a continuation also allows them.
    final boolean newLinesAllowed =
      isTemplateStringLiteral || isCoffeeScript(literalExpression) || slashEscapedDestination || (rawText != null && StringUtil.contains(rawText.rawText, "\\\n"));

    // Index 0 is the opening delimiter, a quote or a backtick, and that is the character the
    // pasted text must escape.
    final char quote = existingLiteralText.charAt(0);

    // Text holding the quote may be a concatenation fragment: pasting a' + 'b into 'x|' is checked
    // as 'a' + 'b', and if it parses that way it is inserted unchanged.
    if (StringUtil.containsChar(text, quote) && !isTemplateStringLiteral) {
      final boolean valid = isValidStringConcatenation(
        literalExpression,
        quote + (slashEscapedDestination ? StringUtil.trimEnd(text, "\\") : text) + quote
      );
      if (valid) return text;
    }

    // When raw text is present it is escaped instead of the processed text; for non-template
    // literals only quotes and, if needed, newlines are escaped.
    if (rawText != null && rawText.rawText != null) {
      if (isTemplateStringLiteral) {
        return JSStringUtil.escapeTemplateStringChars(rawText.rawText, false, false, literalExpression);
      }
      else {
        return escapeQuote(rawText.rawText, quote, !newLinesAllowed);
      }
    }

    if (isTemplateStringLiteral) {
      return JSStringUtil.escapeTemplateStringChars(text, true, true, literalExpression);
    }
    else if (isCoffeeScript(literalExpression)) {
      StringBuilder buffer = new StringBuilder();
      JSStringUtil.escapeSimpleStringChars(text, quote, false, true, false, buffer);
      return buffer.toString();
    }
    else {
      StringBuilder buffer = new StringBuilder(text.length());

      final String tail = slashEscapedDestination ? "\\\n" : getTail(quote, literalExpression);
      // Lines come without separators and a trailing empty line is skipped, so a final newline is
      // added back after the loop as an escape.
      final String[] lines = LineTokenizer.tokenize(text.toCharArray(), false, true);
      for (int i = 0; i < lines.length; i++) {
        final String line = lines[i];
        JSStringUtil.escapeSimpleStringChars(line, quote, !newLinesAllowed, true, false, buffer);
        if (i != lines.length - 1) {
          // With quote ' and the operator at line end, a newline b becomes a\n'+, a newline, then
          // 'b, which splits the literal into a concatenation; a continuation target gets
          // backslash-newline instead.
          buffer.append(tail);
        }
      }
      if (text.endsWith("\n")) {
        buffer.append("\\n");
      }
      return buffer.toString();
    }
  }

  @Nullable
  private static JSLiteralExpression getSingleElementFromSelectionOrNull(@NotNull final PsiFile file, final int start, final int end) {
    // Each offset maps to the leaf at that position, so an end offset just before the closing
    // quote lands on the quote, which is still part of the literal.
    JSLiteralExpression myStart = PsiTreeUtil.getParentOfType(file.findElementAt(start), JSLiteralExpression.class);
    JSLiteralExpression myEnd = PsiTreeUtil.getParentOfType(file.findElementAt(end), JSLiteralExpression.class);

    // Null when the ends lie in different literals, outside any literal, or on the delimiters.
    return myStart == myEnd && containedInStringRange(myStart, start) && containedInStringRange(myStart, end) ? myStart : null;
  }

  private static boolean containedInStringRange(@Nullable final JSLiteralExpression myStart, final int start) {

    // The strict comparisons exclude the opening-quote offset and the offset after the literal;
    // for a template the offset must also fall in one of its string ranges.
    return myStart != null && myStart.isQuotedLiteral() &&
     start > myStart.getTextRange().getStartOffset() && start < myStart.getTextRange().getEndOffset() &&
     (!(myStart instanceof JSStringTemplateExpression) || isInStringRange((JSStringTemplateExpression)myStart, start));
  }

  private static boolean isValidStringConcatenation(@NotNull final PsiElement context, final @NotNull String rawString) {
    final PsiFile file;
    try {
      // Parses the candidate on its own in the context's dialect; any exception counts as not a
      // concatenation.
      file = JSChangeUtil.createJSFileFromText(context.getProject(), rawString, DialectDetector.languageDialectOfElement(context));
    }
    catch (Exception e) {
      return false;
    }

    PsiElement element = ArrayUtil.getFirstElement(file.getChildren());
    if (element instanceof JSExpressionStatement) {
      element = ((JSExpressionStatement)element).getExpression();
      if (element instanceof JSBinaryExpression &&
          JSTokenTypes.PLUS == ((JSBinaryExpression)element).getOperationSign()) {

        final TextRange textRange = element.getTextRange();

        // The + expression must span the whole parsed text, so extra tokens or statements around
        // the sum cause a rejection.
        if (textRange.getStartOffset() == 0 && textRange.getEndOffset() == file.getTextLength()) {
          final PsiElement firstExpr = PsiTreeUtil.getDeepestFirst(element);
          final PsiElement lastExpr = PsiTreeUtil.getDeepestLast(element);

          // Only the outermost operands are checked; each deepest leaf's parent must be a literal
          // expression.
          return firstExpr.getParent() instanceof JSLiteralExpression &&
                 lastExpr.getParent() instanceof JSLiteralExpression;
        }
      }
    }
    return false;
  }

  @NotNull
  private static String getTail(final char quote, @NotNull final PsiElement context) {
    final CommonCodeStyleSettings settings = CodeStyle
      .getLanguageSettings(context.getContainingFile(), context.getLanguage());

    // For quote ' with the operator at line end this yields \n'+, a newline, then ', which closes
    // the current literal with an escaped newline and opens the next one.
    return "\\n" +
           quote +
           (settings.BINARY_OPERATION_SIGN_ON_NEXT_LINE ? "\n+" : "+\n") +
           quote;
  }

  private static boolean isCoffeeScript(final JSLiteralExpression element) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(element);
    return holder != null && holder.isCoffeeScript;
  }

  public static boolean isInStringRange(@NotNull JSStringTemplateExpression expression, int offset) {
    TextRange[] ranges = expression.getStringRanges();
    // An empty template has no string ranges, yet any offset inside it still counts as string
    // content.
    if (ranges.length == 0 && expression.getArguments().length == 0) {
      return true;
    }
    // String ranges are relative to the template's start, so the document offset is shifted first.
    offset -= expression.getTextRange().getStartOffset();
    for (TextRange range : ranges) {
      if (range.containsOffset(offset)) {
        return true;
      }
    }
    return false;
  }

  private static String escapeQuote(final String text, final char quote, final boolean escapeNewline) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (escapeNewline && c == '\n') {
        result.append('\\').append('n');
      }
      else if (c == quote && (i == 0 || text.charAt(i - 1) != '\\')) {
        result.append('\\').append(quote);
      }
      else {
        result.append(c);
      }
    }
    return result.toString();
  }
}
