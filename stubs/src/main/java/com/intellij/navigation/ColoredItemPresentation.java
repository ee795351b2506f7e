// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.navigation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.Nullable;

public interface ColoredItemPresentation extends ItemPresentation {
  @Nullable
  TextAttributesKey getTextAttributesKey();
}
