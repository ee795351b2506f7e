// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.Spacing;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SpacingStrategy {
  @Nullable
  Spacing getSpacing(@Nullable Block child1, @NotNull Block child2);
}
