// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

public interface HighlighterColors {
  TextAttributesKey TEXT = createTextAttributesKey("TEXT");
  TextAttributesKey BAD_CHARACTER = createTextAttributesKey("BAD_CHARACTER");
}
