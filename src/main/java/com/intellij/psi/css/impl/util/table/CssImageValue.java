/*
 * Builds an image as an OR group of six alternatives: the none keyword, a URI term matched by
 * type, and four gradient calls matched by name.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.css.impl.CssTermTypes;
import com.intellij.psi.css.impl.util.completion.UriUserLookup;

/**
 * An image: "none", a url() or a gradient function.
 */
public class CssImageValue extends CssPropertyValueImpl {
  public CssImageValue() {
    super(Type.OR);
    addChild(new CssPropertyValueImpl("none"));
    addChild(new CssLookupValue(new UriUserLookup(), CssTermTypes.URI));
    // false marks each gradient as not optional.
    addChild(new CssFunctionPropertyValue("linear-gradient", false));
    addChild(new CssFunctionPropertyValue("radial-gradient", false));
    addChild(new CssFunctionPropertyValue("repeating-linear-gradient", false));
    addChild(new CssFunctionPropertyValue("repeating-radial-gradient", false));
  }
}
