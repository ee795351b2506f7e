package com.intellij.lang.javascript.nashorn.psi.impl;

import com.intellij.lang.javascript.nashorn.NashornJSElementTypes;
import com.intellij.lang.javascript.psi.impl.JSArgumentListImpl;

/**
 * The argument list of a call in Nashorn scripts, where a trailing function literal may follow the
 * parentheses as a last argument.
 */
public class NashornJSArgumentListImpl extends JSArgumentListImpl {
  /**
   * Always of the ARGUMENT_LIST type that the Nashorn parser gives every argument list.
   */
  public NashornJSArgumentListImpl() {
    super(NashornJSElementTypes.ARGUMENT_LIST);
  }
}
