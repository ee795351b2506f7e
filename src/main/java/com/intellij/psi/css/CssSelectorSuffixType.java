/*
 * Lists the kinds a selector suffix can be; every kind reports the same blank 16-pixel icon.
 */
package com.intellij.psi.css;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Kinds of selector suffixes.
 */
public enum CssSelectorSuffixType {
  CLASS,
  ID,
  ATTRIBUTE,
  PSEUDO_CLASS,
  PSEUDO_ELEMENT,
  PSEUDO_PAGE,
  UNKNOWN;

  @NotNull
  public Icon getIcon() {
    return EmptyIcon.ICON_16;
  }
}
