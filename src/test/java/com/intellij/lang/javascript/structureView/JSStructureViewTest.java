/*
 * Checks the structure view that the registered factory builds for JavaScript and TypeScript
 * files: the texts of top-level and nested nodes, the order the first sorter gives, which nodes
 * are always leaves, and how inherited members are collected. The model helper parses a file,
 * finds the factory for the file's language and builds a model without an editor; the texts helper
 * turns nodes into their presentable texts, and the interface test reuses both.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSStructureViewTest {
  /**
   * Shared TypeScript source: two variables in one statement, a function, a class with a field and
   * a method, an interface, and a dotted namespace.
   */
  private static final String TEXT = """
    var v = 1, w;
    function f(a) {}
    class A extends B {
      x: number = 1;
      m(p: string): void {}
    }
    interface I { y: string; }
    namespace N.M { function k() {} }
    """;

  @Test
  void theRegisteredFactoryListsTheFunctionsAndClassesOfAFile() throws Exception {
    StructureViewModel javaScript = model("a.js", "var v = 1;\nfunction f(a) {}\nclass A { m() {} }\n");
    // Here the expected order differs from source order, while the TypeScript file below keeps
    // source order; the variable's type is shown from its initializer.
    assertEquals(List.of("A", "f(a)", "v: number"), texts(javaScript.getRoot().getChildren()));

    StructureViewModel model = model("a.ts", TEXT);
    StructureViewTreeElement root = model.getRoot();
    assertEquals("a.ts", root.getPresentation().getPresentableText());
    TreeElement[] children = root.getChildren();
    // "w" has no initializer, so no type follows its name; the dotted namespace N.M shows as N
    // with M nested inside it.
    assertEquals(List.of("v: number", "w", "f(a: any): any", "A", "I", "N"), texts(children));
    assertEquals(List.of("x: number", "m(p: string): void"), texts(children[3].getChildren()));
    TreeElement namespace = children[5].getChildren()[0];
    assertEquals("M", namespace.getPresentation().getPresentableText());
    assertEquals(List.of("k(): any"), texts(namespace.getChildren()));
  }

  @Test
  @SuppressWarnings("unchecked")
  void elementsSortByKindAndAVariableWithoutValueIsALeaf() throws Exception {
    StructureViewModel model = model("a.ts", TEXT);
    List<TreeElement> children = new ArrayList<>(Arrays.asList(model.getRoot().getChildren()));
    // After sorting, the class and interface come first, then the function, the variables, and the
    // namespace last: A, I, f, v, w, N.
    children.sort((Comparator<TreeElement>)model.getSorters()[0].getComparator());
    assertEquals(List.of("A", "I", "f(a: any): any", "v: number", "w", "N"), texts(children.toArray(TreeElement[]::new)));

    StructureViewModel.ElementInfoProvider info = (StructureViewModel.ElementInfoProvider)model;
    // Index 3 is v, which has an initializer and is not a leaf; index 4 is w, without one, and is
    // always a leaf; index 2 is the function f, not a leaf.
    assertFalse(info.isAlwaysLeaf((StructureViewTreeElement)children.get(3)));
    assertTrue(info.isAlwaysLeaf((StructureViewTreeElement)children.get(4)));
    assertFalse(info.isAlwaysLeaf((StructureViewTreeElement)children.get(2)));
  }

  @Test
  void aMethodOverriddenInAnIntermediateClassIsInheritedOnce() throws Exception {
    StructureViewModel model = model("a.js", "class A { m() {} }\nclass B extends A { m() {} }\nclass C extends B {}\n");
    // C declares no m itself and B overrides A's m, so the inherited list must name m once, not
    // once per class in the chain.
    JSStructureViewElementBase c = null;
    for (TreeElement child : model.getRoot().getChildren()) {
      if (child.getPresentation().getPresentableText().equals("C")) c = (JSStructureViewElementBase)child;
    }
    assertEquals(List.of("m()"), texts(c.getInherited().toArray(TreeElement[]::new)));
  }

  static StructureViewModel model(String name, String text) throws Exception {
    PsiFile file = HostExample.loaded().parse(name, text);
    LanguageExtension<PsiStructureViewFactory> factories = new LanguageExtension<>("com.intellij.lang.psiStructureViewFactory");
    // The cast expects the language's factory to give a tree-based builder; the model is then
    // created with a null editor.
    TreeBasedStructureViewBuilder builder = (TreeBasedStructureViewBuilder)factories.forLanguage(file.getLanguage()).getStructureViewBuilder(file);
    // The root node is hidden, so the file's top-level elements appear as the visible roots.
    assertFalse(builder.isRootNodeShown());
    return builder.createStructureViewModel(null);
  }

  static List<String> texts(TreeElement[] elements) {
    List<String> result = new ArrayList<>();
    for (TreeElement element : elements) {
      result.add(element.getPresentation().getPresentableText());
    }
    return result;
  }
}
