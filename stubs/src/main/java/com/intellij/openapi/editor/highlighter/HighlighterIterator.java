// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;

public interface HighlighterIterator {
  TextAttributesKey[] getTextAttributesKeys();

  int getStart();

  int getEnd();

  IElementType getTokenType();

  void advance();

  void retreat();

  boolean atEnd();

  Document getDocument();
}
