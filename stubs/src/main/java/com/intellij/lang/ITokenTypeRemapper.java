// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

/**
 * Changes the type of a token as the builder reaches it.
 */
public interface ITokenTypeRemapper {
  IElementType filter(IElementType source, int start, int end, CharSequence text);
}
