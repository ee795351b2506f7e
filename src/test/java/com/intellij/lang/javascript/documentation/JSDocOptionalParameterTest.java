/*
 * Parses a function whose second @param tag is written three ways, and checks the signature the
 * documentation providers give and the reference from the tag's name to the parameter. The parse
 * helper puts the given tag text after "@param" in a fixed doc comment over toFahrenheit(celsius,
 * round).
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.LanguageExtension;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class JSDocOptionalParameterTest {
  @Test
  void aParameterNameInBracketsKeepsItsTypeAndBecomesOptional() throws Exception {
    // Square brackets, brackets with a default value, and a type ending in "=" should all mark
    // round as optional with type boolean.
    for (String tag : List.of("{boolean} [round]", "{boolean} [round=true]", "{boolean=} round")) {
      PsiFile file = parse(tag);
      JSFunction function = PsiTreeUtil.findChildOfType(file, JSFunction.class);
      // The tag is the failure message, so a failing case names its spelling.
      assertEquals("function toFahrenheit(celsius: number, round?: boolean)", quickNavigateInfo(file, function), tag);
    }
  }

  @Test
  void theBracketedNameStillRefersToItsParameter() throws Exception {
    PsiFile file = parse("{boolean} [round=true]");
    JSFunction function = PsiTreeUtil.findChildOfType(file, JSFunction.class);
    List<JSDocTag> tags = new ArrayList<>(PsiTreeUtil.findChildrenOfType(file, JSDocTag.class));
    // The second tag, for round, is the one with brackets. Its first reference should point at the
    // name.
    PsiReference reference = tags.get(1).getReferences()[0];
    // The range is relative to the tag, so cutting the tag's text with it should give just
    // "round", without the brackets or "=true".
    assertEquals("round", reference.getRangeInElement().substring(tags.get(1).getText()));
    // Index 1 of the parameters is round.
    assertSame(function.getParameterVariables()[1], reference.resolve());
  }

  private static PsiFile parse(String secondTag) throws Exception {
    return HostExample.loaded().parse("a.js", """
      /**
       * @param {number} celsius
       * @param %s
       */
      function toFahrenheit(celsius, round) {}
      """.formatted(secondTag));
  }

  /**
   * Asks the providers in their registration order and returns the first non-null result, or null
   * if none answers.
   */
  private static String quickNavigateInfo(PsiFile file, JSFunction function) {
    for (DocumentationProvider provider : new LanguageExtension<DocumentationProvider>("com.intellij.lang.documentationProvider")
      .allForLanguage(file.getLanguage())) {
      String result = provider.getQuickNavigateInfo(function, function);
      if (result != null) return result;
    }
    return null;
  }
}
