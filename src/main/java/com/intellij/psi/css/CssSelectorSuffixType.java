package com.intellij.psi.css;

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
  UNKNOWN
}
