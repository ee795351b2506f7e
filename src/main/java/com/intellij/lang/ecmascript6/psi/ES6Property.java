package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;

/**
 * An object literal property whose name may be computed: { [key]: value }.
 */
public interface ES6Property extends JSProperty, JSComputedPropertyNameOwner {
  /**
   * Whether the property is written as its name alone: { a }.
   */
  boolean isShorthanded();
}
