// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.Nullable;

public interface ASTBlock extends Block {
  @Nullable
  ASTNode getNode();
}
