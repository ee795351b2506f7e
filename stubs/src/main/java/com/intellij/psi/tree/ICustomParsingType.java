// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import com.intellij.util.CharTable;
import org.jetbrains.annotations.NotNull;

/**
 * An element type whose leaf-level node is made from its text by the type itself.
 */
public interface ICustomParsingType {
  @NotNull
  ASTNode parse(@NotNull CharSequence text, @NotNull CharTable table);
}
