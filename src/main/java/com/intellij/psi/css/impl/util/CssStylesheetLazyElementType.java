package com.intellij.psi.css.impl.util;

import com.intellij.lang.Language;
import com.intellij.psi.tree.ILazyParseableElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The node that holds a whole stylesheet's text under the file node until it is parsed by the
 * parser of its language.
 */
public class CssStylesheetLazyElementType extends ILazyParseableElementType implements CssStylesheetElementTypeBase {
  /**
   * The language decides which parser expands this node when its children are first asked for.
   */
  public CssStylesheetLazyElementType(@NonNls @NotNull String debugName, @NotNull Language language) {
    super(debugName, language);
  }
}
