/*
 * Runs every completion contributor registered for JavaScript on a parsed snippet and collects the
 * lookup strings they add. The caret position is marked with "<caret>". complete removes the
 * marker, parses the text, builds an editor and CompletionParameters at that offset, and filters
 * results with a matcher built from the text of the element just before the caret.
 * JSStringCompletionTest reuses the same helper.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CamelHumpMatcher;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSCompletionTest {
  @Test
  void theRegisteredContributorsOfferTheKeywordsAndNamesThatFitThePrefix() throws Exception {
    List<String> items = complete("""
      function f(element, beta) {
        var extra = 1;
        if (element) {}
        e<caret>
      }
      """);
    // The prefix "e" lets through the keyword else and the names element and extra.
    assertTrue(items.containsAll(List.of("else", "element", "extra")), items.toString());
    // beta is in scope but does not match the prefix.
    assertFalse(items.contains("beta"), items.toString());
  }

  @Test
  void theContextDecidesWhatIsOffered() throws Exception {
    // in a switch body only the case keywords; after a qualifier only the members, no keywords
    assertEquals(List.of("case"), complete("""
      function f(a) {
        switch (a) {
          ca<caret>
        }
      }
      """));
    // After "o." with prefix "b", only the member beta is offered; alpha and keywords are not.
    assertEquals(List.of("beta"), complete("""
      var o = {alpha: 1, beta: 2};
      o.b<caret>;
      """));
  }

  @Test
  void aCaseForAStringWithABackslashBeforeAQuoteIsAValidLiteral() throws Exception {
    // The Java text leaves 'a\\"b' in the JavaScript, whose value is a, backslash, quote, b.
    List<String> items = complete("""
      function f() {
        var x = 'a\\\\"b';
        switch (x) {
          case 'z':
            ca<caret>
        }
      }
      """);
    // the backslash and the quote are both escaped, so the label ends where the value does
    assertEquals(List.of("case", "case \"a\\\\\\\"b\":"), items);
  }

  /** What the contributors registered for JavaScript add at the caret, for the prefix typed before it. */
  static List<String> complete(String textWithCaret) throws Exception {
    HostExample host = HostExample.loaded();
    // Once the marker is removed, the marker's index is the caret offset in the stripped text.
    int offset = textWithCaret.indexOf("<caret>");
    PsiFile file = host.parse("a.js", textWithCaret.replace("<caret>", ""));
    // The element just before the caret holds the typed prefix, so the caret must not be at offset
    // 0.
    PsiElement position = file.findElementAt(offset - 1);
    // The editor works on a new document holding the file's text, so the caret offset and the
    // parsed file agree.
    Editor editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(file.getText()), host.getProject());
    editor.getCaretModel().moveToOffset(offset);
    // A basic completion with invocation count 1.
    CompletionParameters parameters = new CompletionParameters(position, file, CompletionType.BASIC, offset, 1, editor);
    List<String> items = new ArrayList<>();
    // CompletionResultSet is abstract, hence the empty anonymous subclass. Each result that passes
    // the matcher has its lookup string appended in the order the contributors add them.
    CompletionResultSet result = new CompletionResultSet(new CamelHumpMatcher(position.getText()), r -> items.add(r.getLookupElement().getLookupString()), null) {
    };
    for (CompletionContributor contributor : new LanguageExtension<CompletionContributor>("com.intellij.completion.contributor").allForLanguage(file.getLanguage())) {
      // A contributor can stop the result set; later contributors are then not asked.
      if (result.isStopped()) break;
      contributor.fillCompletionVariants(parameters, result);
    }
    return items;
  }
}
