package com.intellij.lang.javascript.modules.diagramm;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSStructuralDiagramItemTest {
  /** A selection of files as the diagram restores it: a root item with the files added to it. */
  private static JSStructuralDiagramItem selection(String... files) {
    // Every call builds fresh items, so the two selections below share no instances.
    JSStructuralDiagramItem root = new JSStructuralDiagramItem(null, "Selected", false);
    for (String file : files) {
      root.addImportedOrExported(new JSStructuralDiagramItem(null, file, true), true);
    }
    return root;
  }

  @Test
  void theSameSelectionBuiltTwiceGivesEqualItems() {
    JSStructuralDiagramItem first = selection("a.js", "b.js");
    JSStructuralDiagramItem second = selection("a.js", "b.js");
    // A child is compared before the roots, so a failure shows whether the file items already
    // differ.
    assertEquals(first.getUsedExported().get(0), second.getUsedExported().get(0));
    assertEquals(first, second);
  }
}
