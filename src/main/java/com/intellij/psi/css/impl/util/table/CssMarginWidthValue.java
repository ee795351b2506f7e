package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.css.impl.util.completion.LengthUserLookup;
import com.intellij.psi.css.impl.util.completion.PercentageUserLookup;

/**
 * A margin or padding width: a length or a percentage, and "auto" for margins only. Negative values
 * are allowed for margins only.
 */
public class CssMarginWidthValue extends CssPropertyValueImpl {
  public CssMarginWidthValue(boolean margin) {
    super(Type.OR);
    // Margins take auto and negative lengths, numbers and percentages. Padding takes only lengths,
    // numbers and percentages without sign.
    if (margin) {
      addChild(new CssPropertyValueImpl("auto"));
      addChild(new CssLookupValue(new LengthUserLookup(), CssTermTypes.LENGTH, CssTermTypes.NUMBER,
                                  CssTermTypes.NEGATIVE_LENGTH, CssTermTypes.NEGATIVE_NUMBER));
      addChild(new CssLookupValue(new PercentageUserLookup(), CssTermTypes.PERCENTAGE, CssTermTypes.NEGATIVE_PERCENTAGE));
    }
    else {
      addChild(new CssLookupValue(new LengthUserLookup(), CssTermTypes.LENGTH, CssTermTypes.NUMBER));
      addChild(new CssLookupValue(new PercentageUserLookup(), CssTermTypes.PERCENTAGE));
    }
  }
}
