package com.intellij.psi.css;

import com.intellij.codeInsight.completion.CamelHumpMatcher;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.lang.LanguageExtensionPoint;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CssCompletionTest {
  @Test
  void aPropertyValueIsCompletedFromTheDescriptors() throws Exception {
    List<String> variants = complete("a { display: <caret>; }");

    assertTrue(variants.containsAll(List.of("block", "none", "inline", "inline-block", "flex", "inherit")), variants.toString());
    // The property's own name is not offered as its value.
    assertFalse(variants.contains("display"), variants.toString());
  }

  @Test
  void aDeclarationStartIsCompletedWithThePropertiesOfItsRule() throws Exception {
    List<String> inRuleset = complete("a { color: red; <caret> }");
    assertTrue(inRuleset.containsAll(List.of("display", "color", "margin-left", "transition")), inRuleset.toString());
    assertFalse(inRuleset.contains("block"), inRuleset.toString());
    // properties of @page and @font-face only there
    assertFalse(inRuleset.contains("size") || inRuleset.contains("src"), inRuleset.toString());
    assertTrue(complete("@page { <caret> }").contains("size"));
    assertTrue(complete("@font-face { <caret> }").contains("src"));
    // and only those meant for the media of the rule: no transitions on paper
    List<String> inPrint = complete("@media print { a { <caret> } }");
    assertTrue(inPrint.contains("display"), inPrint.toString());
    assertFalse(inPrint.contains("transition"), inPrint.toString());
  }

  @Test
  void theValuesOfferedFollowWhatIsWrittenAlready() throws Exception {
    // a unit after a number, of the kind the property takes
    assertEquals(List.of("s", "ms"), complete("a { transition: color 2<caret> }"));
    assertTrue(complete("a { width: 10<caret> }").containsAll(List.of("px", "em", "%")));
    // what still fits after the values written
    assertEquals(List.of("length", "auto"), complete("a { margin: 0 <caret> }"));
    // Four values already set every side of the margin, so nothing is left to offer.
    assertEquals(List.of(), complete("a { margin: 0 1px 2px 3px <caret> }"));
    // the next family after a comma, without the keywords that stand alone
    assertEquals(List.of("serif", "sans-serif", "cursive", "fantasy", "monospace", "system-ui"), complete("a { font-family: Arial, <caret> }"));
    // a prefixed property takes the values of its own; nothing for one not known
    assertTrue(complete("a { -moz-transition: <caret> }").contains("ease-in"));
    assertEquals(List.of(), complete("a { foo: <caret> }"));
  }

  /**
   * What the CSS completion contributor registered in plugin.xml offers at the caret, asked as the host asks it: with the
   * dummy identifier typed at the caret, and no prefix typed.
   */
  @Test
  void afterTwoColonsOnlyPseudoElementsAreOffered() throws Exception {
    List<String> afterOne = complete("a:<caret> { }");
    List<String> afterTwo = complete("a::<caret> { }");

    assertTrue(afterOne.containsAll(List.of("hover", "before")), afterOne.toString());
    assertTrue(afterTwo.contains("before"), afterTwo.toString());
    // After two colons, pseudo-classes such as hover are left out.
    assertFalse(afterTwo.contains("hover"), afterTwo.toString());
  }

  private static List<String> complete(String textWithCaret) throws Exception {
    HostExample host = HostExample.loaded();
    // The offset is taken before the replace, so it is where the dummy identifier starts in the
    // parsed text.
    int offset = textWithCaret.indexOf("<caret>");
    // The dummy identifier is typed at the caret as in real completion, so there is an element at
    // the offset.
    PsiFile file = host.parse("a.css", textWithCaret.replace("<caret>", CompletionInitializationContext.DUMMY_IDENTIFIER));
    CompletionContributor contributor = null;
    // The last CSS contributor found wins. If none is registered, contributor stays null and the
    // call below throws.
    for (Object extension : Extensions.getRootArea().getExtensionPoint("com.intellij.completion.contributor").getExtensionList()) {
      LanguageExtensionPoint<?> point = (LanguageExtensionPoint<?>)extension;
      if ("CSS".equals(point.language)) contributor = (CompletionContributor)point.getInstance();
    }
    // Every call on this editor returns null, so the contributor can use it only for its presence.
    Editor editor = (Editor)Proxy.newProxyInstance(Editor.class.getClassLoader(), new Class<?>[]{Editor.class}, (proxy, method, args) -> null);
    // An invocation count of 1 is the first basic completion.
    CompletionParameters parameters = new CompletionParameters(file.findElementAt(offset), file, CompletionType.BASIC, offset, 1, editor);
    List<String> variants = new ArrayList<>();
    // The empty-prefix matcher lets every variant through. Variants keep the order the contributor
    // adds them in, which the exact-list asserts rely on.
    contributor.fillCompletionVariants(parameters, new CompletionResultSet(new CamelHumpMatcher(""), result -> variants.add(result.getLookupElement().getLookupString()), contributor) {
    });
    return variants;
  }
}
