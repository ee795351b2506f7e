// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * A brace matcher that can stop the search for the matching brace at some token.
 */
public interface BraceMatcherTerminationAspect {
  boolean shouldStopMatch(boolean forward, @NotNull IElementType braceType, @NotNull HighlighterIterator iterator);
}
