/*
 * Rewrites JavaScript, TypeScript and ECMA4 code after formatting so it follows the enforced style
 * settings: string quote characters, semicolons after statements, trailing commas in lists, and
 * HTML quotes inside JSX tags. Both formatter entry points hand the work to processTextRange,
 * which returns early when the dialect is unsupported, the code sits in an XML attribute, or no
 * enforcement option is on. Otherwise a recursive visitor walks the tree and edits the Document
 * directly inside one bulk update, with the document committed back to PSI at the end. Offsets are
 * read from PSI that still shows the pre-edit text, so every edit maps its offsets through one
 * shared PostFormatProcessorHelper, which also tracks the result range returned to the formatter.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.html.HtmlQuotesFormatPreprocessor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.xml.HtmlCodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessorHelper;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.DocumentUtil;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class JSEnforceCodeStylePostProcessor implements PostFormatProcessor {

  @NotNull
  @Override
  public PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings) {
    return PostFormatProcessorUtil.processElement(source, JSEnforceCodeStylePostProcessor::processTextRange);
  }

  @NotNull
  @Override
  public TextRange processText(@NotNull PsiFile rootPsi, @NotNull TextRange range, @NotNull CodeStyleSettings settings) {
    return PostFormatProcessorUtil.processText(rootPsi, range, JSEnforceCodeStylePostProcessor::processTextRange);
  }

  /**
   * Returns the input range untouched when nothing is done; otherwise the visitor's range, which
   * has grown or shrunk by every character inserted or removed.
   */
  @NotNull
  private static TextRange processTextRange(@NotNull PsiElement rootPsi, @NotNull TextRange range) {
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(rootPsi);
    // Only JavaScript, TypeScript or ECMA4 dialects go on, and CoffeeScript is excluded even when
    // its holder also reports one of those; a null dialect ends processing too.
    if (dialect == null ||
        (!dialect.getOptionHolder().isJavaScript() &&
         !dialect.getOptionHolder().isTypeScript &&
         !dialect.getOptionHolder().isECMA4) ||
        dialect.getOptionHolder().isCoffeeScript) {
      return range;
    }

    // Script embedded inside an XML attribute value is left untouched.
    if (rootPsi instanceof JSEmbeddedContent && rootPsi.getParent() instanceof XmlAttributeValue) {
      return range;
    }

    CodeStyleSettings settings = CodeStyle.getSettings(rootPsi.getContainingFile());
    HtmlCodeStyleSettings htmlSettings = settings.getCustomSettings(HtmlCodeStyleSettings.class);
    JSCodeStyleSettings languageSettings = settings
      .getCustomSettings(JSCodeStyleSettings.getSettingsClass(dialect));

    // Nothing to enforce when quote forcing, semicolon forcing and HTML quote enforcement are all
    // off and trailing commas are set to Keep.
    if (!languageSettings.FORCE_QUOTE_STYlE &&
        !languageSettings.FORCE_SEMICOLON_STYLE &&
        !htmlSettings.HTML_ENFORCE_QUOTES &&
        languageSettings.ENFORCE_TRAILING_COMMA == JSCodeStyleSettings.TrailingCommaOption.Keep) {
      return range;
    }

    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(rootPsi.getProject());
    Document document = rootPsi.getContainingFile().getViewProvider().getDocument();
    // Edits go to the document, so without one the range comes back unchanged.
    if (document == null) return range;

    MyVisitor visitor = new MyVisitor(rootPsi, range, settings, document, dialect);
    // Postponed PSI operations are flushed before the document is edited by hand, and the commit
    // afterwards rebuilds PSI from the edited text; during the visit PSI still holds the old text,
    // which is why the edit helpers map offsets.
    DocumentUtil.executeInBulk(document, true, () -> {
      psiDocumentManager.doPostponedOperationsAndUnblockDocument(document);
      rootPsi.accept(visitor);
      psiDocumentManager.commitDocument(document);
    });
    return visitor.getResultRange();
  }

  /**
   * Walks the tree children first, applying each enabled style rule and writing the edits straight
   * into the document.
   */
  private static class MyVisitor extends JSRecursiveElementVisitor {
    private final CodeStyleSettings.QuoteStyle myHtmlQuoteStyle;
    private final boolean myEnforceHtmlQuotes;
    private final PostFormatProcessorHelper myPostProcessorHelper;
    /**
     * Range in pre-edit offsets; an element is changed only when its whole text range lies inside
     * it.
     */
    private final TextRange myOriginalRange;
    private final JSCodeStyleSettings languageSettings;
    private final Document myDocument;
    private final DialectOptionHolder myDialectOptionHolder;
    /**
     * Built with the same helper as this visitor, so JSX attribute edits also shift later offsets
     * and the result range.
     */
    private final HtmlQuotesFormatPreprocessor.HtmlQuotesConverter myQuotesConverter;

    MyVisitor(@NotNull PsiElement context,
              @NotNull TextRange originalRange,
              @NotNull CodeStyleSettings settings,
              @NotNull Document document,
              @NotNull JSLanguageDialect languageDialect) {
      HtmlCodeStyleSettings htmlSettings = settings.getCustomSettings(HtmlCodeStyleSettings.class);
      myHtmlQuoteStyle = htmlSettings.HTML_QUOTE_STYLE;
      myEnforceHtmlQuotes = htmlSettings.HTML_ENFORCE_QUOTES;
      myOriginalRange = originalRange;
      myPostProcessorHelper = new PostFormatProcessorHelper(settings);
      // The result range starts as the original and is widened or narrowed by each edit.
      myPostProcessorHelper.setResultTextRange(originalRange);
      languageSettings = settings.getCustomSettings(JSCodeStyleSettings.getSettingsClass(languageDialect));
      myQuotesConverter = new HtmlQuotesFormatPreprocessor.HtmlQuotesConverter(myHtmlQuoteStyle, context, myPostProcessorHelper);
      myDocument = document;
      myDialectOptionHolder = languageDialect.getOptionHolder();
    }

    public TextRange getResultRange() {
      return myPostProcessorHelper.getResultTextRange();
    }

    @Override
    public void visitElement(PsiElement element) {
      // Runs for every element, leaves included; the quote rule filters for string literal tokens
      // itself. Children are visited first, so nested edits happen before the parent's.
      super.visitElement(element);
      applyJavaScriptQuoteStyle(element);
      if (element instanceof XmlTag) applyJSXQuoteStyle(element);
    }

    @Override
    public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
      super.visitES6ImportDeclaration(importDeclaration);
      applySemicolonStyle(importDeclaration);
    }

    @Override
    public void visitES6NamedImports(ES6NamedImports imports) {
      super.visitES6NamedImports(imports);
      applyTrailingCommaStyle(imports.getSpecifiers(), JSTokenTypes.RBRACE);
    }

    @Override
    public void visitES6ExportDeclaration(ES6ExportDeclaration exportDeclaration) {
      super.visitES6ExportDeclaration(exportDeclaration);

      applyTrailingCommaStyle(exportDeclaration.getExportSpecifiers(), JSTokenTypes.RBRACE);
      applySemicolonStyle(exportDeclaration);
    }

    @Override
    public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
      super.visitES6ExportDefaultAssignment(node);

      // exported class and function declarations are left without semicolon handling
      JSNamedElement namedElement = node.getNamedElement();
      if (namedElement instanceof JSClass || namedElement instanceof JSFunction) return;

      applySemicolonStyle(node);
    }

    @Override
    public void visitJSStatement(JSStatement statement) {
      super.visitJSStatement(statement);

      // Only statements that JSUtils says need a semicolon are touched; blocks and similar
      // statements are skipped.
      if (JSUtils.statementRequiresSemicolon(statement)) {
        applySemicolonStyle(statement);
      }
    }

    /**
     * Only the declared variables, initialization, condition, update and body are visited. The header itself
     * is not handed to the statement visit, so the semicolons inside the for header are never
     * added or removed.
     */
    @Override
    public void visitJSForStatement(JSForStatement statement) {
      JSVarStatement varDeclaration = statement.getVarDeclaration();
      if (varDeclaration != null) {
        for (JSVariable variable : varDeclaration.getVariables()) {
          variable.accept(this);
        }
      }
      JSExpression initialization = statement.getInitialization();
      if (initialization != null) {
        initialization.accept(this);
      }
      JSExpression condition = statement.getCondition();
      if (condition != null) {
        condition.accept(this);
      }
      JSExpression update = statement.getUpdate();
      if (update != null) {
        update.accept(this);
      }
      JSStatement body = statement.getBody();
      if (body != null) {
        body.accept(this);
      }
    }

    /**
     * Only the collection and the body are visited, so the loop variable part of the header is
     * never checked for a semicolon, a trailing comma or string quotes.
     */
    @Override
    public void visitJSForInStatement(JSForInStatement statement) {
      JSExpression collectionExpression = statement.getCollectionExpression();
      if (collectionExpression != null) {
        collectionExpression.accept(this);
      }
      JSStatement body = statement.getBody();
      if (body != null) {
        body.accept(this);
      }
    }

    @Override
    public void visitJSArrayLiteralExpression(JSArrayLiteralExpression jsArrayLiteralExpression) {
      super.visitJSArrayLiteralExpression(jsArrayLiteralExpression);
      // A spread that is the rest target of a destructuring assignment never gets a comma added,
      // since in [a, ...rest] = arr a comma after ...rest is a syntax error.
      applyTrailingCommaStyle(ArrayUtil.getLastElement(jsArrayLiteralExpression.getExpressions()), JSTokenTypes.RBRACKET,
                              o -> !isDestructuringAssignmentRest(o));
    }

    @Override
    public void visitJSObjectLiteralExpression(JSObjectLiteralExpression jsObjectLiteralExpression) {
      super.visitJSObjectLiteralExpression(jsObjectLiteralExpression);
      applyTrailingCommaStyle(ArrayUtil.getLastElement(jsObjectLiteralExpression.getPropertiesIncludingSpreads()), JSTokenTypes.RBRACE,
                              o -> !isDestructuringAssignmentRest(o));
    }

    @Override
    public void visitJSParameterList(JSParameterList node) {
      super.visitJSParameterList(node);

      // Parameter and argument lists get trailing comma handling only when the dialect supports
      // trailing function commas, and a rest parameter never gets a comma added.
      if (myDialectOptionHolder.hasFeature(JSLanguageFeature.TRAILING_FUNCTION_COMMA)) {
        applyTrailingCommaStyle(node.getParameters(), JSTokenTypes.RPAR, (JSParameterListElement p) -> !p.isRest());
      }
    }

    @Override
    public void visitJSArgumentList(JSArgumentList node) {
      super.visitJSArgumentList(node);

      if (myDialectOptionHolder.hasFeature(JSLanguageFeature.TRAILING_FUNCTION_COMMA)) {
        applyTrailingCommaStyle(node.getArguments(), JSTokenTypes.RPAR);
      }
    }

    @Override
    public void visitJSDestructuringObject(JSDestructuringObject destructuringObject) {
      super.visitJSDestructuringObject(destructuringObject);
      applyTrailingCommaStyle(destructuringObject.getProperties(), JSTokenTypes.RBRACE, (JSDestructuringProperty p) -> !p.isRest());
    }

    @Override
    public void visitJSDestructuringArray(JSDestructuringArray destructuringArray) {
      super.visitJSDestructuringArray(destructuringArray);
      // The rest element, when present, is taken as the last element, and the condition then
      // blocks adding a comma after it; otherwise the last plain element is used.
      applyTrailingCommaStyle(ObjectUtils.coalesce(destructuringArray.getRestElement(),
                                                   ArrayUtil.getLastElement(destructuringArray.getElements())),
                              JSTokenTypes.RBRACKET,
                              o -> !(o instanceof JSDestructuringArrayRestElement));
    }

    private void applyJSXQuoteStyle(@NotNull PsiElement element) {
      // JSX attribute quotes change only when an HTML quote style is chosen and enforcement is on.
      if (myHtmlQuoteStyle == CodeStyleSettings.QuoteStyle.None || !myEnforceHtmlQuotes) return;
      element.accept(myQuotesConverter);
    }

    /**
     * Replaces the opening and closing quote, then rewrites the body so inner quotes are escaped
     * for the new quote. With double quotes preferred, 'a' becomes "a": one character at each end,
     * then the body "a" is passed through changeQuotesInLiteralValue.
     */
    private void applyJavaScriptQuoteStyle(@NotNull PsiElement element) {
      if (!languageSettings.FORCE_QUOTE_STYlE || !containedInRange(element)) return;

      ASTNode node = element.getNode();
      if (!JSTokenTypes.STRING_LITERALS.contains(node.getElementType())) {
        return;
      }
      String stringValue = node.getText();
      // A literal shorter than two characters cannot hold both an opening and a closing quote.
      if (stringValue.length() < 2) return;

      String currentQuote = stringValue.substring(0, 1);
      char currentQuoteChar = currentQuote.charAt(0);

      String newQuote = JSCodeStyleSettings.getQuote(element);

      // A literal whose last character does not match its first, such as an unterminated one, is
      // skipped.
      if (stringValue.charAt(stringValue.length() - 1) != currentQuoteChar) return;

      if (StringUtil.equals(newQuote, currentQuote)) return;

      TextRange nodeRange = node.getTextRange();
      // All three replacements use the node's old offsets; the helper maps each one, so the
      // earlier edits do not shift the later ones.
      replaceRange(nodeRange.getStartOffset(), nodeRange.getStartOffset() + 1, newQuote);
      replaceRange(nodeRange.getEndOffset() - 1, nodeRange.getEndOffset(), newQuote);

      String quotedValue = stringValue.substring(1, stringValue.length() - 1);
      String newQuotedValue = JSStringUtil.changeQuotesInLiteralValue(quotedValue, currentQuoteChar, newQuote.charAt(0));
      // Reference comparison: the body is rewritten unless the helper returns the very same string
      // object.
      if (newQuotedValue == quotedValue) return;
      replaceRange(nodeRange.getStartOffset() + 1, nodeRange.getEndOffset() - 1, newQuotedValue);
    }

    private void applySemicolonStyle(@NotNull JSElement node) {
      // Statements ending in a parse error are skipped, because their last child may not be where
      // a semicolon belongs.
      if (!languageSettings.FORCE_SEMICOLON_STYLE || !containedInRange(node) || PsiTreeUtil.getDeepestLast(node) instanceof PsiErrorElement) {
        return;
      }

      // Checks the last direct child, not the deepest leaf, because a terminating semicolon is a
      // direct child token of the statement.
      ASTNode lastLeafElement = node.getLastChild().getNode();

      boolean hasSemicolon = lastLeafElement.getElementType() == JSTokenTypes.SEMICOLON;
      boolean needSemicolon = languageSettings.USE_SEMICOLON_AFTER_STATEMENT;

      if (hasSemicolon == needSemicolon) return;

      if (needSemicolon) {
        insertString(lastLeafElement.getStartOffset() + lastLeafElement.getTextLength(), ";");
      }
      else if (isSafeToDeleteSemicolon(lastLeafElement.getPsi(), node)) {
        deleteNode(lastLeafElement);
      }
    }

    /**
     * Overloads reduce a child array to its last element; an empty array gives null, which the
     * main overload treats as nothing to do.
     */
    private <T extends JSElement> void applyTrailingCommaStyle(@NotNull T[] listChildren,
                                                               @NotNull IElementType rBracketType,
                                                               @NotNull Condition<T> shouldAddToLastElement) {
      applyTrailingCommaStyle(ArrayUtil.getLastElement(listChildren), rBracketType, shouldAddToLastElement);
    }

    private <T extends JSElement> void applyTrailingCommaStyle(@NotNull T[] listChildren, @NotNull IElementType rBracketType) {
      applyTrailingCommaStyle(ArrayUtil.getLastElement(listChildren), rBracketType, Conditions.alwaysTrue());
    }

    private <T extends JSElement> void applyTrailingCommaStyle(@Nullable T lastListElement,
                                                               @NotNull IElementType rBracketType,
                                                               @NotNull Condition<T> shouldAddToLastElement) {
      JSCodeStyleSettings.TrailingCommaOption settingValue = languageSettings.ENFORCE_TRAILING_COMMA;
      if (settingValue == JSCodeStyleSettings.TrailingCommaOption.Keep) return;

      if (lastListElement == null || !containedInRange(lastListElement)) return;
      // What follows the last element, past whitespace and comments, is either its trailing comma
      // or something else such as the closing bracket.
      PsiElement afterList = PsiTreeUtil.skipWhitespacesAndCommentsForward(lastListElement);
      // When template-language content sits right after the last element, or right after the token
      // that follows it, the list is left alone.
      if (afterList instanceof OuterLanguageElement ||
          afterList != null && PsiTreeUtil.skipWhitespacesAndCommentsForward(afterList) instanceof OuterLanguageElement) {
        return;
      }

      // Remove deletes a trailing comma no matter how the list is laid out.
      if (settingValue == JSCodeStyleSettings.TrailingCommaOption.Remove) {
        if (isComma(afterList)) {
          deleteNode(afterList.getNode());
        }
      }
      else if (settingValue == JSCodeStyleSettings.TrailingCommaOption.WhenMultiline) {
        PsiElement parent = lastListElement.getParent();
        if (parent == null) return;

        // WhenMultiline looks at the node right before the parent's closing bracket: whitespace
        // with a newline means the bracket is on its own line. For a list of a and b with ] on the
        // next line, a comma is added after b; for [a, b,] the node before ] is the comma, not
        // newline whitespace, so the comma is removed.
        ASTNode rBracket = parent.getNode().findChildByType(rBracketType);
        ASTNode beforeBracketNode = rBracket == null ? null : rBracket.getTreePrev();
        PsiElement whitespaceToCheck = beforeBracketNode == null ? null : beforeBracketNode.getPsi();

        if (isComma(afterList)) {
          if (!isNewLineWS(whitespaceToCheck)) {
            deleteNode(afterList.getNode());
          }
        }
        else if (isNewLineWS(whitespaceToCheck) && shouldAddToLastElement.value(lastListElement)) {
          // The comma goes right after the element's text, before any following comment or
          // whitespace.
          insertString(lastListElement.getTextRange().getEndOffset(), ",");
        }
      }
    }

    /**
     * The offset is in pre-edit terms and is mapped to the current document first; the helper then
     * records the insertion as growth of the result range.
     */
    private void insertString(int offset, String result) {
      offset = myPostProcessorHelper.mapOffset(offset);
      myDocument.insertString(offset, result);
      myPostProcessorHelper.updateResultRange(0, result.length());
    }

    private void deleteNode(ASTNode node) {
      TextRange range = node.getTextRange();
      replaceRange(range.getStartOffset(), range.getEndOffset(), "");
    }

    /**
     * Both ends are mapped separately, and the helper is told the old mapped length and the new
     * length so it can shift later offsets and resize the result range.
     */
    private void replaceRange(int start, int end, String result) {
      int mappedStart = myPostProcessorHelper.mapOffset(start);
      int mappedEnd = myPostProcessorHelper.mapOffset(end);
      myDocument.replaceString(mappedStart, mappedEnd, result);
      myPostProcessorHelper.updateResultRange(mappedEnd - mappedStart, result.length());
    }

    private boolean containedInRange(@NotNull PsiElement element) {
      // Containment is strict, so an element reaching even partly outside the range is never
      // changed.
      return myOriginalRange.contains(element.getTextRange());
    }
  }

  private static boolean isComma(@Nullable PsiElement afterList) {
    return afterList != null && afterList.getNode().getElementType() == JSTokenTypes.COMMA;
  }

  /**
   * Only real whitespace that contains a line break counts; a comment or any other token before
   * the bracket does not.
   */
  private static boolean isNewLineWS(@Nullable PsiElement possiblyWhitespace) {
    return possiblyWhitespace instanceof PsiWhiteSpace && possiblyWhitespace.getText().contains("\n");
  }

  /**
   * Only a spread on the left side of a destructuring assignment matches; spreads in ordinary
   * literals may still take a trailing comma.
   */
  private static boolean isDestructuringAssignmentRest(@NotNull JSElement last) {
    return last instanceof JSSpreadExpression && JSDestructuringUtil.parentIsDestructuringAssignmentLHS((JSExpression)last);
  }

  /**
   * Any element that is not a JSStatement may lose its semicolon with no further checks.
   */
  private static boolean isSafeToDeleteSemicolon(@NotNull PsiElement semicolon, @NotNull JSElement jsElement) {
    if (!(jsElement instanceof JSStatement)) {
      return true;
    }

    // A semicolon right after template-language content is kept.
    if (PsiTreeUtil.prevLeaf(semicolon) instanceof OuterLanguageElement) return false;

    // without the semicolon, a following statement that starts with one of
    // possiblyAmbiguousTokens could be parsed as a continuation of this one

    JSStatement statementToCheck = (JSStatement)jsElement;
    PsiElement parent = jsElement.getParent();
    // Climbs to the outermost enclosing statement below a block: for if (x) foo(); the if
    // statement is used, because the next statement follows the if, not the inner call.
    while (parent instanceof JSStatement && !(parent instanceof JSBlockStatement)) {
      statementToCheck = (JSStatement)parent;
      parent = parent.getParent();
    }

    JSStatement nextStatement = ObjectUtils.tryCast(PsiTreeUtil.skipWhitespacesAndCommentsForward(statementToCheck), JSStatement.class);
    if (nextStatement == null) return true;

    PsiElement firstLeaf = PsiTreeUtil.getDeepestFirst(nextStatement);
    // Without the semicolon, a next statement starting with one of these tokens could continue the
    // current expression, as in a = b followed by (c)(), which reads as a = b(c)().
    return !possiblyAmbiguousTokens.contains(firstLeaf.getNode().getElementType());
  }

  /**
   * Tokens that can continue the previous expression across a line break: opening bracket or
   * parenthesis, plus, minus, slash, regular expression literal and template backquote.
   */
  private static final TokenSet possiblyAmbiguousTokens = TokenSet.create(
    JSTokenTypes.LBRACKET,
    JSTokenTypes.LPAR,
    JSTokenTypes.PLUS,
    JSTokenTypes.MINUS,
    JSTokenTypes.DIV,
    JSTokenTypes.REGEXP_LITERAL,
    JSTokenTypes.BACKQUOTE);
}
