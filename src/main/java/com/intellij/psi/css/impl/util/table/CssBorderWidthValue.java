/*
 * Builds a border width as an OR group, so exactly one of its four children is taken: the three
 * keywords first, then the length lookup.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.css.impl.util.completion.LengthUserLookup;

/**
 * A border width: "thin", "medium", "thick" or a length.
 */
public class CssBorderWidthValue extends CssPropertyValueImpl {
  public CssBorderWidthValue() {
    super(Type.OR);
    addChild(new CssPropertyValueImpl("thin"));
    addChild(new CssPropertyValueImpl("medium"));
    addChild(new CssPropertyValueImpl("thick"));
    // Takes NUMBER terms as well as LENGTH terms, so a unitless number also matches.
    addChild(new CssLookupValue(new LengthUserLookup(), CssTermTypes.LENGTH, CssTermTypes.NUMBER));
  }
}
