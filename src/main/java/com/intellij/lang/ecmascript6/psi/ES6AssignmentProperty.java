package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSProperty;

/**
 * A property of an object pattern on the left side of an assignment.
 */
public interface ES6AssignmentProperty extends JSProperty {
}
