// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.colors;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

public interface EditorColors {
  TextAttributesKey SEARCH_RESULT_ATTRIBUTES = createTextAttributesKey("SEARCH_RESULT_ATTRIBUTES");
}
