/*
 * Completes attribute names inside XML attributes of JSX files and decides what text follows the
 * chosen name. The contributor registers one provider for basic completion. The provider gives up
 * unless the file is a JSX-dialect JS file and the caret sits on an XmlAttributeReference whose
 * tag passes ReactXmlExtension's check. It then adds the standard attribute variants with a
 * tag-bound insert handler and stops other contributors. On insertion the handler asks
 * ReactXmlExtension how that attribute's value is presented: QUOTES goes to the stock XML handler,
 * anything else gets braces or a bare equal sign.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.application.options.editor.WebEditorOptions;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.XmlAttributeInsertHandler;
import com.intellij.codeInsight.completion.XmlAttributeReferenceCompletionProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.xml.XmlAttributeReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;
import com.intellij.util.text.CharArrayUtil;

import org.jetbrains.annotations.NotNull;

public class ReactXmlAttributeCompletionContributor extends CompletionContributor {

  /**
   * Inserts "={}" or "=" at the caret unless a value opener already follows, then puts the caret
   * after the "=" or inside the braces. Example: after "onClick" followed by ">", "={}" is
   * inserted with no space and the caret moves 2 to sit between the braces; followed by "x", "={}
   * " is inserted.
   */
  public static void insertBracesOrEmptyEqualSign(final InsertionContext context, @NotNull final JSCodeStyleSettings.JSXAttributeValuePresentation presentation) {
    final Editor editor = context.getEditor();
    final Document document = editor.getDocument();
    final int tailOffset = editor.getCaretModel().getOffset();
    final CharSequence charsSequence = document.getCharsSequence();
    // When one of these openers is already there nothing is inserted, but the caret still moves
    // past it below.
    boolean noValue = CharArrayUtil.regionMatches(charsSequence, tailOffset, "=\"") ||
                      CharArrayUtil.regionMatches(charsSequence, tailOffset, "={") ||
                      CharArrayUtil.regionMatches(charsSequence, tailOffset, "='");

    // A NONE presentation, or the editor option for inserting attribute quotes being off, yields a
    // bare "=".
    boolean isEmpty = presentation == JSCodeStyleSettings.JSXAttributeValuePresentation.NONE ||
                      ! WebEditorOptions.getInstance().isInsertQuotesForAttributeValue();
    if (!noValue) {
      final String text = isEmpty ? "=" : "={}";

      // no trailing space is needed when the attribute is followed by a tag end or whitespace
      if (tailOffset < document.getTextLength() && "/> \n\t\r".indexOf(document.getCharsSequence().charAt(tailOffset)) >= 0) {
        document.insertString(tailOffset, text);
      }
      else {
        document.insertString(tailOffset, text + " ");
      }
    }


    // The offset of 1 lands right after "=", and 2 lands after "={" or after an existing opening
    // quote or brace.
    editor.getCaretModel().moveToOffset(tailOffset + (isEmpty ? 1 : 2));
    editor.getScrollingModel().scrollToCaret(ScrollType.RELATIVE);
    editor.getSelectionModel().removeSelection();
  }

  public ReactXmlAttributeCompletionContributor() {
    extend(
      CompletionType.BASIC,
      PlatformPatterns.psiElement().inside(XmlPatterns.xmlAttribute()),
      new ReactAttributeCompletionProvider());
  }

  private static class ReactAttributeCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull final CompletionParameters parameters,
                                  @NotNull final ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {

      PsiFile file = parameters.getOriginalFile();
      // Returning without results leaves completion in non-JSX files to other contributors.
      if (!(file instanceof JSFile) || !DialectDetector.isJSX(file)) return;

      PsiElement elementOfCompletion = parameters.getPosition();
      PsiReference reference = elementOfCompletion.getContainingFile().findReferenceAt(parameters.getOffset());
      if (!(reference instanceof XmlAttributeReference)) return;

      XmlTag declarationTag = ((XmlAttributeReference)reference).getElement().getParent();

      // Tags that ReactXmlExtension reports as non-JSX are also left to other contributors.
      if (ReactXmlExtension.nonJsxTag(declarationTag)) return;

      XmlAttributeReferenceCompletionProvider.addAttributeReferenceCompletionVariants(
        (XmlAttributeReference)reference,
        result,
        createInsertHandler(declarationTag));

      // Keeps later contributors from adding their own attribute variants to this list.
      result.stopHere();

    }
  }


  @NotNull
  private static InsertHandler<LookupElement> createInsertHandler(@NotNull final XmlTag tag) {
    return new InsertHandler<LookupElement>() {
      @Override
      public void handleInsert(@NotNull final InsertionContext context, @NotNull final LookupElement item) {
        // The tag was captured when the variants were built and may be invalid by now, so nothing
        // is inserted in that case.
        if (!tag.isValid()) return;
        // The presentation is looked up per attribute name, taken from the chosen item's lookup
        // string.
        final JSCodeStyleSettings.JSXAttributeValuePresentation presentation = ReactXmlExtension.getAttributeValue(tag, item.getLookupString());
        if (presentation == JSCodeStyleSettings.JSXAttributeValuePresentation.QUOTES) {
          XmlAttributeInsertHandler.INSTANCE.handleInsert(context, item);
          return;
        }

        insertBracesOrEmptyEqualSign(context, presentation);
      }
    };
  }


}
