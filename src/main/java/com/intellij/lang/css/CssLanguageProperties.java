package com.intellij.lang.css;

/**
 * Traits of a stylesheet language that tools check without knowing the dialect itself.
 */
public interface CssLanguageProperties {
  /**
   * True for dialects whose blocks are marked by indentation instead of braces; such files need
   * their whitespace and are never taken as minified.
   */
  boolean isIndentBased();
}
