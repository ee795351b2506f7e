/*
 * Marks ECMAScript 6 classes, whose stubs are ES6ClassStub.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ClassStub;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;

public interface ES6Class extends JSClass<ES6ClassStub> {
}
