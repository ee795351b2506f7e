/*
 * Declares the PSI file class for jQuery CSS text and two stylesheet element types, one lazy and
 * one stub-based, both bound to JQueryCssLanguage; JQueryCssParser returns these types so the
 * trees it builds carry the jQuery language.
 */
package com.intellij.lang.javascript.frameworks.jquery;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.css.impl.CssFileImpl;
import com.intellij.psi.css.impl.stubs.CssStylesheetStubElementType;
import com.intellij.psi.css.impl.util.CssStylesheetLazyElementType;

import org.jetbrains.annotations.NotNull;

public class JQueryCssFileImpl extends CssFileImpl {

  public static final CssStylesheetLazyElementType JQUERY_CSS_LAZY_STYLESHEET =
    new CssStylesheetLazyElementType("JQUERY_CSS_LAZY_STYLESHEET", JQueryCssLanguage.INSTANCE);
  public static final CssStylesheetStubElementType JQUERY_CSS_STYLESHEET =
    new CssStylesheetStubElementType("JQUERY_CSS_STYLESHEET", JQueryCssLanguage.INSTANCE);

  /**
   * Passes JQueryCssLanguage to the base file class; this is the language that the descriptor
   * provider's isMyContext compares against.
   */
  public JQueryCssFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, (JQueryCssLanguage.INSTANCE));
  }

}
