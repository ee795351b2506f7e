/*
 * Marks a class written in expression position as both a class, parameterized by its stub type,
 * and an expression.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.stubs.StubElement;

public interface JSClassExpression<T extends StubElement> extends JSClass<T>, JSExpression {
}
