// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/**
 * An element type whose node keeps its text until its children are asked for.
 */
public interface ILazyParseableElementTypeBase {
  ASTNode parseContents(@NotNull ASTNode chameleon);
}
