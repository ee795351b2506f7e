package com.intellij.lang.javascript;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Element type of the JavaScript language: tokens of the lexer and the plain node types of the
 * parser. The debug name is shown with a "JS:" prefix.
 */
public class JSElementType extends IElementType {
  public JSElementType(@NonNls @NotNull String debugName) {
    // Every JavaScript token and doc type is tied to JavascriptLanguage.INSTANCE; subclasses
    // cannot choose another language.
    super(debugName, JavascriptLanguage.INSTANCE);
  }

  @Override
  public String toString() {
    // The prefix keeps these types apart from same-named types of other languages in debug tree
    // dumps.
    return "JS:" + super.toString();
  }
}
