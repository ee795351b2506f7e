package com.intellij.lang.javascript.psi.e4x;

import com.intellij.lang.javascript.psi.JSArgumentList;

/**
 * The argument of an E4X filter: xml.(expression).
 */
public interface JSE4XFilterQueryArgumentList extends JSArgumentList {
}
