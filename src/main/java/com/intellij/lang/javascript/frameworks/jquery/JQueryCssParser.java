/*
 * Extends the CSS parser with jQuery selector syntax. An attribute's right side may open with the
 * jQuery not-equals token as well as the standard attribute operators, and a selector at the start
 * of a ruleset may begin with a leading >, + or ~ combinator. Stylesheets it builds are tagged
 * with the jQuery element types from JQueryCssFileImpl.
 */
package com.intellij.lang.javascript.frameworks.jquery;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.parsing.CssParser2;
import com.intellij.psi.css.impl.stubs.CssStylesheetStubElementType;
import com.intellij.psi.css.impl.util.CssStylesheetLazyElementType;
import com.intellij.psi.tree.IElementType;

public class JQueryCssParser extends CssParser2 {

  // modification to process fancy jQuery rule syntax
  protected void parseAttributeRSide() {
    final IElementType type = getTokenType();
    if (CssElementTypes.ATTRIBUTE_OPERATORS.contains(type) ||
        type == CssElementTypes.CSS_JQUERY_NOT_EQUALS) {
      addTokenAndSkipWhitespace();
      PsiBuilder.Marker attributeRSide = createCompositeElement();
      // A quoted string is tried first, and an identifier is added only when no string is there,
      // so for [a!=] the right-side node is closed empty.
      if (!parseCssString() && isIdent()) {
        addIdentOrError();
      }
      attributeRSide.done(CssElementTypes.CSS_ATTRIBUTE_RSIDE);
    }
  }

  @Override
  protected void parseSelector() {
    // A leading combinator, as in '> li', is consumed here so that the base selector parser starts
    // at the token after it.
    if (isRulesetStart()) {
      final IElementType tokenType = getTokenType();
      if (tokenType == CssElementTypes.CSS_GT ||
          tokenType == CssElementTypes.CSS_PLUS ||
          tokenType == CssElementTypes.CSS_TILDA) {
        addTokenAndSkipWhitespace();
      }
    }
    super.parseSelector();
  }

  @Override
  protected CssStylesheetLazyElementType getStylesheetLazyElementType() {
    return JQueryCssFileImpl.JQUERY_CSS_LAZY_STYLESHEET;
  }

  @Override
  protected CssStylesheetStubElementType getStylesheetElementType() {
    return JQueryCssFileImpl.JQUERY_CSS_STYLESHEET;
  }
}
