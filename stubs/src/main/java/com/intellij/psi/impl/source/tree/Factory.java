// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.CharTable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes single nodes outside of any tree.
 */
public final class Factory {
  private Factory() {
  }

  @NotNull
  public static LeafElement createSingleLeafElement(@NotNull IElementType type,
                                                    @NotNull CharSequence buffer,
                                                    @Nullable CharTable table,
                                                    @Nullable PsiManager manager) {
    // No holder file, unlike the platform; manager ignored.
    return ASTFactory.leaf(type, table == null ? buffer : table.intern(buffer));
  }
}
