// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.util.CharTable;
import org.jetbrains.annotations.NotNull;

/**
 * The root node of a file's tree.
 */
public interface FileASTNode extends ASTNode {
  @NotNull
  CharTable getCharTable();

  boolean isParsed();
}
