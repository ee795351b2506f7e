package com.intellij.lang.javascript.parsing;

import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.Stack;

/**
 * Parses XML literals (E4X, JSX) inside script.
 */
public interface JSXmlParser {
  /**
   * The parser of dialects without XML literals: no token starts a tag.
   */
  JSXmlParser DUMMY = new JSXmlParser() {
    @Override
    public boolean isXmlTagStart(IElementType currentToken) {
      // Without XML literals no token opens a tag.
      return false;
    }

    @Override
    public boolean parseTag(Stack<String> tagStack) {
      // Consumes nothing and reports failure.
      return false;
    }
  };

  /**
   * True when the current token opens an XML literal.
   */
  boolean isXmlTagStart(IElementType currentToken);

  /**
   * Parses a tag with its content; the names of the enclosing open tags are on the stack. Returns
   * false when an error was reported.
   */
  boolean parseTag(Stack<String> tagStack);
}
