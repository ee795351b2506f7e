/*
 * Marks an expression node as a super expression; it adds no methods of its own.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSExpression;

public interface JSSuperExpression extends JSExpression {
}
