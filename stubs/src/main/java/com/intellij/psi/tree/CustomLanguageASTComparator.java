// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LighterASTNode;
import com.intellij.util.ThreeState;
import com.intellij.util.diff.FlyweightCapableTreeStructure;
import org.jetbrains.annotations.NotNull;

/**
 * Lets a language tell, during an incremental reparse, whether an old node differs from a new one.
 */
public interface CustomLanguageASTComparator {
  @NotNull
  ThreeState compareAST(@NotNull ASTNode oldNode,
                        @NotNull LighterASTNode newNode,
                        @NotNull FlyweightCapableTreeStructure<LighterASTNode> structure);
}
