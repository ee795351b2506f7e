// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a file's root node.
 */
public class IFileElementType extends ILazyParseableElementType {
  public IFileElementType(@Nullable Language language) {
    this("FILE", language);
  }

  public IFileElementType(@NonNls @NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }

  public IFileElementType(@NonNls @NotNull String debugName, @Nullable Language language, boolean register) {
    super(debugName, language, register);
  }
}
