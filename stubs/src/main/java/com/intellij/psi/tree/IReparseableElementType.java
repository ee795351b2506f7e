// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A lazily parsed type whose node may be reparsed on its own after an edit.
 */
public class IReparseableElementType extends ILazyParseableElementType {
  public IReparseableElementType(@NonNls @NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }
}
