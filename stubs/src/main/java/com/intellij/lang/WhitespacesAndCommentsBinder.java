// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

import java.util.List;

/**
 * Decides where an edge of a node goes among the white space and comment tokens next to it:
 * returns a position from 0 (before all of them) to tokens.size() (after all of them).
 */
public interface WhitespacesAndCommentsBinder {
  interface TokenTextGetter {
    CharSequence get(int i);
  }

  int getEdgePosition(List<IElementType> tokens, boolean atStreamEdge, TokenTextGetter getter);
}
