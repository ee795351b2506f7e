package com.intellij.psi.css.impl.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILazyParseableElementType;

import org.jetbrains.annotations.NotNull;

/**
 * Skips a brace-delimited block without parsing it and collapses its tokens into one lazily parsed
 * node, so a stylesheet's declarations are parsed only when they are looked at.
 */
public final class CssBlockSkipper {
  /**
   * Static helper only.
   */
  private CssBlockSkipper() {
  }

  /**
   * False, taking nothing, when the current token does not open a block. Braces nest; a block that
   * is never closed runs to the end of the input.
   */
  public static boolean skipDeclarationBlockAndCollapse(@NotNull CssParser2 parser, @NotNull ILazyParseableElementType blockElementType) {
    if (parser.getTokenType() != CssElementTypes.CSS_LBRACE) return false;

    PsiBuilder.Marker block = parser.createCompositeElement();
    // The depth counts the opening brace too, so the loop ends at its matching '}'. For "{ a { } }
    // b", it stops after the last '}' and leaves "b" unread.
    int depth = 0;
    while (!parser.isDone()) {
      IElementType type = parser.getTokenType();
      parser.addSingleToken();
      if (type == CssElementTypes.CSS_LBRACE) {
        depth++;
      }
      else if (type == CssElementTypes.CSS_RBRACE) {
        depth--;
        if (depth == 0) break;
      }
    }
    // The node spans both braces and is handed to blockElementType to parse when first accessed.
    block.collapse(blockElementType);
    return true;
  }
}
