// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.colors;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

public interface CodeInsightColors {
  TextAttributesKey NOT_USED_ELEMENT_ATTRIBUTES = createTextAttributesKey("NOT_USED_ELEMENT_ATTRIBUTES");
  TextAttributesKey DEPRECATED_ATTRIBUTES = createTextAttributesKey("DEPRECATED_ATTRIBUTES");
}
