// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import com.intellij.lang.Language;
import org.jetbrains.annotations.Nullable;

public interface BlockEx extends Block {
  @Nullable
  Language getLanguage();
}
