// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/**
 * An element type that makes its own composite node.
 */
public interface ICompositeElementType {
  @NotNull
  ASTNode createCompositeNode();
}
