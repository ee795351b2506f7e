/*
 * Checks the structure view of CSS at-rules. The view comes from the structure view factory
 * registered for the file's language, and its top-level entries and the entries under the first
 * one are compared by their presentable texts.
 */
package com.intellij.psi.css.impl.structure;

import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CssStructureViewTest {
  @Test
  void anAtRuleShowsItsKeywordAndItsQueryOrPrelude() throws Exception {
    // The @media query is split over two lines, yet the expected text joins it with single spaces.
    // @font-face has no prelude, so its entry is the keyword alone.
    PsiFile file = HostExample.loaded().parse("a.css", """
      @media screen and
          (max-width: 600px) { p { color: red } }
      @font-face { font-family: x }
      @keyframes spin { to { color: red } }
      """);
    LanguageExtension<PsiStructureViewFactory> factories = new LanguageExtension<>("com.intellij.lang.psiStructureViewFactory");
    TreeBasedStructureViewBuilder builder = (TreeBasedStructureViewBuilder)factories.forLanguage(file.getLanguage()).getStructureViewBuilder(file);
    // The model gets no editor (null). Only the root's direct children are taken here, which are
    // the three at-rules.
    TreeElement[] children = builder.createStructureViewModel(null).getRoot().getChildren();
    assertEquals(List.of("@media screen and (max-width: 600px)", "@font-face", "@keyframes spin"), texts(children));
    // The ruleset nested in @media shows up as that entry's only child, named by its selector.
    assertEquals(List.of("p"), texts(children[0].getChildren()));
  }

  /**
   * Keeps the order of the given elements, so the expected lists must follow source order.
   */
  private static List<String> texts(TreeElement[] elements) {
    List<String> result = new ArrayList<>();
    for (TreeElement element : elements) {
      result.add(element.getPresentation().getPresentableText());
    }
    return result;
  }
}
