/*
 * Binds each CSS token or node type to the CSS language singleton, so every type built here
 * reports CSS as its language.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.css.CSSLanguage;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A token or node type of CSS.
 */
public class CssElementTypeImpl extends IElementType {
  public CssElementTypeImpl(@NonNls @NotNull String debugName) {
    super(debugName, CSSLanguage.INSTANCE);
  }
}
