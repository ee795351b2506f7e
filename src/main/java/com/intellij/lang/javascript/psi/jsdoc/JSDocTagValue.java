package com.intellij.lang.javascript.psi.jsdoc;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * The value of a tag of a documentation comment, like the name after @param.
 */
public interface JSDocTagValue extends JSElement {
}
