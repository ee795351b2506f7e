/*
 * Marks a class of Flow as an ECMAScript 6 class, adding no members.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ecmascript6.psi.ES6Class;

public interface FlowJSClass extends ES6Class {
}
