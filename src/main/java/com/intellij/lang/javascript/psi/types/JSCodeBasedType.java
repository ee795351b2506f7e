package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

/**
 * A type that is known only through the code it comes from (an expression, a call, a returned
 * value...); it is made concrete by evaluating that code when substituted.
 */
public interface JSCodeBasedType extends JSType {
}
