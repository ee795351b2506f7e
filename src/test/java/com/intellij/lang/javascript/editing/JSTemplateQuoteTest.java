/*
 * Checks how the JavaScript quote handler classifies backquotes in template literals next to
 * substitutions and blocks, reading tokens through the tokenAt helper of
 * JSTypingTemplatesArrangementTest.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.QuoteHandler;
import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static com.intellij.lang.javascript.editing.JSTypingTemplatesArrangementTest.tokenAt;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSTemplateQuoteTest {
  @Test
  void theBackquoteTypedAfterASubstitutionClosesTheTemplate() throws Exception {
    // The second text nests an object literal and a whole template inside substitutions, so their
    // braces and backquotes must not be taken for the template's end; lastIndexOf picks the
    // outermost closing backquote in both texts.
    for (String text : new String[]{"var s = `x${a}y`;", "var s = `x${{b: 1}.b}${`in${c}`}`;"}) {
      PsiFile file = HostExample.loaded().parse("a.js", text);
      QuoteHandler handler = new LanguageExtension<QuoteHandler>("com.intellij.lang.quoteHandler").forLanguage(file.getLanguage());
      int close = text.lastIndexOf('`');
      assertTrue(handler.isClosingQuote(tokenAt(file, close), close), text);
      assertFalse(handler.isOpeningQuote(tokenAt(file, close), close), text);
    }
  }

  @Test
  void aBackquoteAfterABlockOpensATemplate() throws Exception {
    // The backquote follows the "}" of an empty block, so the handler must treat it as opening a
    // template rather than closing a substitution.
    String text = "if (a) {}`x`;";
    PsiFile file = HostExample.loaded().parse("a.js", text);
    QuoteHandler handler = new LanguageExtension<QuoteHandler>("com.intellij.lang.quoteHandler").forLanguage(file.getLanguage());
    int open = text.indexOf('`');
    assertTrue(handler.isOpeningQuote(tokenAt(file, open), open));
  }
}
