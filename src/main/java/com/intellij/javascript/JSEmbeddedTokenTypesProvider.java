/*
 * Makes JavaScript available as embedded content under the name "javascript", with
 * JSElementTypes.EMBEDDED_CONTENT as the element type for embedded regions.
 */
package com.intellij.javascript;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lexer.EmbeddedTokenTypesProvider;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSEmbeddedTokenTypesProvider implements EmbeddedTokenTypesProvider {
  @NotNull
  @Override
  public String getName() {
    return "javascript";
  }

  @NotNull
  @Override
  public IElementType getElementType() {
    return JSElementTypes.EMBEDDED_CONTENT;
  }
}
