package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSStatementList;

/**
 * do { ... } as an expression.
 */
public interface ES6DoExpression extends JSExpression, JSStatementList {
}
