/*
 * Checks that the visibility panel returns the value last set, "PRIVATE" after setting it and null
 * after setting null, rather than keeping a previous choice.
 */
package com.intellij.lang.javascript.refactoring.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JSVisibilityPanelTest {
  @Test
  void thePanelIsBuiltAndTheChosenVisibilityIsTheSelectedButton() {
    JSVisibilityPanel panel = new JSVisibilityPanel();
    panel.setVisibility("PRIVATE");
    assertEquals("PRIVATE", panel.getVisibility());
    panel.setVisibility(null);
    assertNull(panel.getVisibility());
  }
}
