/*
 * Checks editor-facing extensions that the host registers for JavaScript. Each test parses a small
 * file through the host and fetches the extension, either by the file's language or from the
 * extension point list. It then asserts on the extension's answers directly, without driving a
 * real editor. forLanguage fails with the extension point and the language in the message, so a
 * missing registration is easy to spot.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.codeInsight.hints.InlayInfo;
import com.intellij.codeInsight.hints.InlayParameterHintsProvider;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesHandlerFactory;
import com.intellij.lang.BracePair;
import com.intellij.lang.Commenter;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSEditorSupportTest {
  @Test
  void theBraceMatcherPairsBracesAndFindsTheConstructOfABrace() throws Exception {
    PsiFile file = parse("a.js", "var x = 1;\nfunction f(a) {\n  if (a) { g([a]); }\n}\n");
    PairedBraceMatcher matcher = forLanguage("com.intellij.lang.braceMatcher", file);
    List<String> pairs = new ArrayList<>();
    // Each pair is rendered as "left right", plus " structural" when the pair is structural; only
    // the curly braces are structural in the expected list.
    for (BracePair pair : matcher.getPairs()) {
      pairs.add(pair.getLeftBraceType() + " " + pair.getRightBraceType() + (pair.isStructural() ? " structural" : ""));
    }
    // The comparison is order-sensitive, so reordering the pairs in the matcher breaks this
    // assertion even when the set is unchanged.
    assertEquals(List.of("JS:LPAR JS:RPAR", "JS:LBRACKET JS:RBRACKET", "JS:LBRACE JS:RBRACE structural", "JS:DOC_LBRACE JS:DOC_RBRACE",
                         "JS:DOC_LPAR JS:DOC_RPAR", "JS:DOC_LBRACKET JS:DOC_RBRACKET", "JS:DOC_LT JS:DOC_GT"), pairs);

    String text = file.getText();
    // The brace of the function body maps back to the start of the function keyword, not to the
    // parameter list.
    assertEquals(text.indexOf("function"), matcher.getCodeConstructStart(file, text.indexOf('{')));
    assertEquals(text.indexOf("if"), matcher.getCodeConstructStart(file, text.indexOf("{ g")));
    // An array literal has no keyword in front of it, so its construct starts at the bracket
    // itself.
    assertEquals(text.indexOf("[a]"), matcher.getCodeConstructStart(file, text.indexOf('[')));

    // A parenthesis may get its pair before a semicolon or at the end of the text (null), but not
    // before an identifier or a '>'; a curly brace may before a '>'.
    assertTrue(matcher.isPairedBracesAllowedBeforeType(JSTokenTypes.LPAR, JSTokenTypes.SEMICOLON));
    assertTrue(matcher.isPairedBracesAllowedBeforeType(JSTokenTypes.LPAR, null));
    assertFalse(matcher.isPairedBracesAllowedBeforeType(JSTokenTypes.LPAR, JSTokenTypes.IDENTIFIER));
    assertTrue(matcher.isPairedBracesAllowedBeforeType(JSTokenTypes.LBRACE, JSTokenTypes.GT));
    assertFalse(matcher.isPairedBracesAllowedBeforeType(JSTokenTypes.LPAR, JSTokenTypes.GT));
  }

  @Test
  void theCommenterGivesTheCommentMarkersOfTheDialects() throws Exception {
    for (String name : List.of("a.js", "a.ts", "a.jsx")) {
      // The dialects are checked on empty files, and the file name doubles as the failure message.
      Commenter commenter = forLanguage("com.intellij.lang.commenter", parse(name, ""));
      assertEquals(List.of("//", "/*", "*/"),
                   List.of(commenter.getLineCommentPrefix(), commenter.getBlockCommentPrefix(), commenter.getBlockCommentSuffix()), name);
    }
  }

  @Test
  void theNamesValidatorTellsKeywordsFromIdentifiers() throws Exception {
    PsiFile file = parse("a.js", "");
    // The validator is looked up by the language of the parsed file; null is passed for the
    // project argument throughout.
    NamesValidator validator = LanguageNamesValidation.INSTANCE.forLanguage(file.getLanguage());
    assertTrue(validator.isKeyword("class", null));
    assertTrue(validator.isKeyword("function", null));
    // "of" is contextual: it is not a keyword, yet it is a valid identifier.
    assertFalse(validator.isKeyword("of", null));
    assertFalse(validator.isKeyword("foo", null));
    assertTrue(validator.isIdentifier("foo", null));
    assertTrue(validator.isIdentifier("$_a1", null));
    assertTrue(validator.isIdentifier("of", null));
    // Reserved words, a leading digit, inner or leading spaces and the empty string are all
    // rejected as identifiers.
    assertFalse(validator.isIdentifier("class", null));
    assertFalse(validator.isIdentifier("1a", null));
    assertFalse(validator.isIdentifier("a b", null));
    assertFalse(validator.isIdentifier(" a", null));
    assertFalse(validator.isIdentifier("", null));
  }

  @Test
  void theFindUsagesHandlerFactoryTakesNamedDeclarations() throws Exception {
    PsiFile file = parse("a.js", "function foo(a) { var bar = a; return bar; }\nfoo(1);\n");
    FindUsagesHandlerFactory factory = null;
    // The loop keeps overwriting factory, so the last FindUsagesHandlerFactory in the list is the
    // one tested; entries of other types are skipped.
    for (Object extension : ExtensionPointName.create("com.intellij.findUsagesHandlerFactory").getExtensionList()) {
      if (extension instanceof FindUsagesHandlerFactory) factory = (FindUsagesHandlerFactory)extension;
    }
    assertNotNull(factory);
    JSFunction function = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    // The only var statement is the one inside foo, so the first variable is bar.
    JSVariable variable = PsiTreeUtil.findChildOfType(file, JSVarStatement.class).getVariables()[0];
    assertTrue(factory.canFindUsages(function));
    assertTrue(factory.canFindUsages(variable));
    assertTrue(factory.canFindUsages(file));
    // A call expression is not a declaration and is refused, while the file itself is accepted.
    assertFalse(factory.canFindUsages(PsiTreeUtil.findChildOfType(file, JSCallExpression.class)));

    FindUsagesHandler handler = factory.createFindUsagesHandler(variable, false);
    assertSame(variable, handler.getPsiElement());
    // A plain local variable brings no secondary elements into the search.
    assertEquals(0, handler.getSecondaryElements().length);
    assertSame(function, factory.createFindUsagesHandler(function, false).getPsiElement());
    // With either value of the second argument, the handler targets the function itself.
    assertSame(function, factory.createFindUsagesHandler(function, true).getPsiElement());
  }

  @Test
  void extendSelectionSelectsTheInsidesOfLiteralsAndLists() throws Exception {
    String text = "foo('abc', [1, 2]);\nfunction g(x, y) {}\n";
    PsiFile file = parse("a.js", text);
    // From inside 'abc' (offset 5), one handler gives the string's content and then another gives
    // the argument list without its parentheses.
    assertEquals(List.of("abc", "'abc', [1, 2]"), selections(file, text.indexOf("abc")));
    assertEquals(List.of("1, 2", "'abc', [1, 2]"), selections(file, text.indexOf("1,")));
    // For a parameter list only the inside of the parentheses is offered.
    assertEquals(List.of("x, y"), selections(file, text.indexOf("x,")));
  }

  /** The ranges that the registered handlers give, as the host asks them from the element at the caret outwards. */
  private static List<String> selections(PsiFile file, int offset) {
    String text = file.getText();
    List<String> result = new ArrayList<>();
    // Walks from the leaf at the offset up through its parents and stops before the file. Each
    // ancestor is offered to every handler, so the results run from the innermost element
    // outwards.
    for (PsiElement element = file.findElementAt(offset); element != null && !(element instanceof PsiFile); element = element.getParent()) {
      for (Object extension : ExtensionPointName.create("com.intellij.extendWordSelectionHandler").getExtensionList()) {
        // Every registered extension is cast to ExtendWordSelectionHandlerBase before canSelect is
        // asked.
        ExtendWordSelectionHandlerBase handler = (ExtendWordSelectionHandlerBase)extension;
        if (!handler.canSelect(element)) continue;
        // No editor is passed; each range is turned into its text so the expected values read as
        // source.
        for (TextRange range : handler.select(element, text, offset, (Editor)null)) {
          result.add(range.substring(text));
        }
      }
    }
    return result;
  }

  @Test
  void theSubstitutionsOfATaggedTemplateGetTheHintsOfTheParametersAfterTheStrings() throws Exception {
    PsiFile file = parse("a.js", "function tag(strings, first, second) {}\ntag`a${1}b${2}`;\n");
    InlayParameterHintsProvider provider = forLanguage("com.intellij.codeInsight.parameterNameHints", file);
    PsiElement call = PsiTreeUtil.findChildOfType(file, ES6TaggedTemplateExpression.class);
    List<String> hints = new ArrayList<>();
    for (InlayInfo info : provider.getParameterHints(call)) {
      // Each hint is shown as its text followed by the file from its offset onwards, so the
      // position is identified by the text after it.
      hints.add(info.getText() + " " + file.getText().substring(info.getOffset()));
    }
    // The strings parameter gets no hint; first lands on 1 and second on 2, the substitution
    // expressions inside ${}.
    assertEquals(List.of("first 1}b${2}`;\n", "second 2}`;\n"), hints);
  }

  private static PsiFile parse(String name, String text) throws Exception {
    return HostExample.loaded().parse(name, text);
  }

  private static <T> T forLanguage(String epName, PsiFile file) {
    // A null result means nothing is registered for the language; it is turned into a failed
    // assertion naming the point.
    T extension = new LanguageExtension<T>(epName).forLanguage(file.getLanguage());
    assertNotNull(extension, epName + " for " + file.getLanguage());
    return extension;
  }
}
